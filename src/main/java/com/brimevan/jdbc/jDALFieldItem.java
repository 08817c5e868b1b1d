package com.brimevan.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Holds one value exchanged with the server plus its DAL type code and flags; items are pooled on
 * a static free list shared by all threads.
 */
public class jDALFieldItem {
	public static final int J_ESCAPE = -1000;
	public static final int J_DONEOK = -1;
	public static final int J_ERRORDATA = -2;
	public static final int J_BEGININFO = -3;
	public static final int J_BEGINDATA = -4;
	public static final int J_BEGINCOLS = -5;
	public static final int J_MOREDATA = -6;
	public static final int J_NOMOREDATA = -7;
	public static final int J_AUTOCLOSE = -8;

	/*
	 * Special item types returned from exec Which are -DALERRORS -- error
	 * messages
	 */

	static public final int J_CURSORRESULT = -9;
	/**
	 * Negative objtype values double as result markers, so they must never collide with a DAL type
	 * code, all of which are zero or positive.
	 */
	static public final int J_ROWCNTRESULT = -10;
	static public final int J_INSSEQRESULT = -11;

	/**
	 * The database data value
	 */

	public Object object;

	/**
	 * database data flags
	 */

	public int objflags = 0;

	/**
	 * DAL datatype database type
	 */

	public int objtype = 0;

	/**
	 * Linked list pointer
	 */

	public jDALFieldItem link;

	/**
	 * Free list of recycled items
	 */

	private static jDALFieldItem freeList;

	/**
	 * Debug counters
	 */

	private static int free_count = 0;
	private static int alloc_count = 0;
	private static int new_count = 0;

	private void initFromInteger(int i) {
		this.object = new Integer(i);
		this.objtype = jDALSession.A_INTEGER;
	}

	private void initFromString(String s) {
		this.object = s;
		this.objtype = jDALSession.A_JSTRING;
	}

	private void initFromTimestamp(Timestamp t) {
		this.object = t;
		this.objtype = jDALSession.A_TIMESTAMP;
	}

	/**
	 * A negative len means the whole array is the value and it may be kept by reference; a
	 * non-negative len is the valid prefix, so binary types copy exactly len bytes.
	 */
	private void initFromDALValue(int flags, int type, int scale, int len, byte[] value) {
		int reallen;
		boolean copy;

		/*
		 * Setup variables
		 */

		if (len < 0) {
			reallen = value.length;
			copy = false;
		} else {
			reallen = len;
			copy = true;
		}
		objflags = flags;
		objtype = type;

		/*
		 * Null values go directly to null, other types are converted to a
		 * supported Java type
		 */

		if ((flags & jDALSession.AF_ISNULL) != 0) {
			// Flag bit 4 marks SQL NULL: object is left as it was, so callers must reset it first
			// (free() does) or a stale value survives.
			this.objtype = 0;
		} else {
			switch (type) {
			case 1: /* BOOLEAN */ {
				if (value[0] == 0) {
					this.object = new Boolean(false);
				} else {
					this.object = new Boolean(true);
				}
				break;
			}
			// All multi-byte numbers arrive big-endian; for example bytes 0x01 0x02 give 258. SMINT
			// is signed, so 0xFF 0xFF gives -1.
			case 2: /* SMINT */ {
				int ival;

				ival = 0;
				ival <<= 8;
				ival |= value[0] & 0xff;
				ival <<= 8;
				ival |= value[1] & 0xff;

				this.object = new Integer((short) ival);
				break;
			}
			case 3: /* INTEGER */
			case 4: /* SMFLOAT */ {
				int ival;

				ival = 0;
				ival <<= 8;
				ival |= value[0] & 0xff;
				ival <<= 8;
				ival |= value[1] & 0xff;
				ival <<= 8;
				ival |= value[2] & 0xff;
				ival <<= 8;
				ival |= value[3] & 0xff;

				if (type == 3) {
					this.object = new Integer(ival);
				} else {
					// SMFLOAT is widened to Double so both float types reach callers as one Java
					// class.
					this.object = new Double(Float.intBitsToFloat(ival));
				}
				break;
			}
			case 5: /* FLOAT */
			case 29: /* long integer */ {
				long lval;

				lval = 0;
				lval <<= 8;
				lval |= value[0] & 0xff;
				lval <<= 8;
				lval |= value[1] & 0xff;
				lval <<= 8;
				lval |= value[2] & 0xff;
				lval <<= 8;
				lval |= value[3] & 0xff;
				lval <<= 8;
				lval |= value[4] & 0xff;
				lval <<= 8;
				lval |= value[5] & 0xff;
				lval <<= 8;
				lval |= value[6] & 0xff;
				lval <<= 8;
				lval |= value[7] & 0xff;

				if (type == 29) {
					this.object = new Long(lval);
				} else {
					this.object = new Double(Double.longBitsToDouble(lval));
				}
				break;
			}
			case 6: /* DATE */ {
				int year;
				int month;
				int day;

				year = 0;
				year <<= 8;
				year |= value[0] & 0xff;
				year <<= 8;
				year |= value[1] & 0xff;

				month = 0;
				month <<= 8;
				month |= value[2] & 0xff;

				day = 0;
				day <<= 8;
				day |= value[3] & 0xff;

				Calendar cal = Calendar.getInstance();

				// Calendar months are zero-based, hence month - 1; fields not set here keep the
				// current time of day.
				cal.set(year, month - 1, day);

				this.object = new Date(cal.getTime().getTime());
				break;
			}
			case 7: /* TIME */ {
				int hour;
				int minutes;
				int seconds;
				int hundredth;

				hour = 0;
				hour <<= 8;
				hour |= value[0] & 0xff;

				minutes = 0;
				minutes <<= 8;
				minutes |= value[1] & 0xff;

				seconds = 0;
				seconds <<= 8;
				seconds |= value[2] & 0xff;

				hundredth = 0;
				hundredth <<= 8;
				hundredth |= value[3] & 0xff;

				// Only the time fields are set, so the date part comes from the current day of the
				// local calendar.
				Calendar time = Calendar.getInstance();

				time.set(Calendar.HOUR_OF_DAY, hour);
				time.set(Calendar.MINUTE, minutes);
				time.set(Calendar.SECOND, seconds);
				// The wire carries hundredths of a second; times 10 gives milliseconds, for
				// example 25 becomes 250 ms.
				time.set(Calendar.MILLISECOND, hundredth * 10);

				this.object = new Time(time.getTime().getTime());
				break;
			}
			case 8: /* TIMESTAMP */ {
				int year;
				int month;
				int day;
				int hour;
				int minutes;
				int seconds;
				int hundredth;

				// The timestamp layout puts the time bytes 0-3 before the date bytes 4-7, the
				// reverse of DATE followed by TIME.
				hour = 0;
				hour <<= 8;
				hour |= value[0] & 0xff;

				minutes = 0;
				minutes <<= 8;
				minutes |= value[1] & 0xff;

				seconds = 0;
				seconds <<= 8;
				seconds |= value[2] & 0xff;

				hundredth = 0;
				hundredth <<= 8;
				hundredth |= value[3] & 0xff;

				year = 0;
				year <<= 8;
				year |= value[4] & 0xff;
				year <<= 8;
				year |= value[5] & 0xff;

				month = 0;
				month <<= 8;
				month |= value[6] & 0xff;

				day = 0;
				day <<= 8;
				day |= value[7] & 0xff;

				Calendar time = Calendar.getInstance();

				time.set(year, month - 1, day, hour, minutes, seconds);
				time.set(Calendar.MILLISECOND, hundredth * 10);

				this.object = new Timestamp(time.getTime().getTime());
				break;
			}
			case 9: /* CHAR */
			case 12: /* VARCHAR */ {
				// Uses the platform default charset, and reallen must not exceed value.length.
				this.object = new String(value, 0, reallen);
				break;
			}
			case 10: /* DECIMAL */
			case 11: /* MONEY */ {
				byte[] buffer;
				int i;
				int pos = 1;

				// Each byte packs two BCD digits and the last nibble holds the sign, so 2 *
				// reallen nibbles need one slot each plus a leading sign slot.
				buffer = new byte[2 * reallen + 1];

				/* Make sure we have a space first... */
				buffer[0] = (byte) ' ';

				/* Find the decimal point so we can add it automatically later */
				int decimalPoint = 2 * reallen - scale;

				/* Convert nibbles to character representation */
				for (i = 0; i < 2 * reallen; i++) {
					byte c = value[i / 2];

					if ((i % 2) == 0) {
						c = (byte) (((c >> 4) & 0xf) + (byte) '0');
					} else {
						c = (byte) ((c & 0xf) + (byte) '0');
					}
					if (i == 2 * reallen - 1) {
						// The sign nibble plus '0' is compared against '<', so only sign nibble
						// 0xC counts as positive; any other value is read as negative.
						if (c == '<') {
							buffer[0] = '0';
						} else {
							buffer[0] = '-';
						}
					} else {
						/* Place the decimal point if needed */
						if (i == decimalPoint - 1) {
							// pos is bumped once so every later digit shifts right by one to make
							// room for the point.
							buffer[i + pos++] = '.';
						}
						buffer[i + pos] = c;
					}
				}

				/*
				 * If there are no decimals then there's no point - so add it to
				 * the end
				 */

				if (scale == 0) {
					// With scale 0 no point was placed, so i equals 2 * reallen and the last slot,
					// otherwise unused, gets the point.
					buffer[i] = '.';
				}

				/*
				 * Parse the text into a BigDecimal
				 */

				String sval = new String(buffer);
				BigDecimal bigDec = new BigDecimal(sval);

				this.object = bigDec;
				break;
			}
			case 20: /* TINYINT */ {
				/* Returned as an unsigned value */
				this.object = new Integer(value[0] & 0xff);
				break;
			}
			case 13: /* VARBIN */
			case 14: /* LONGCHAR */
			case 15: /* LONGBIN */
			case 25: /* BINARY */ {
				if (copy) {
					this.object = new byte[reallen];
					System.arraycopy(value, 0, (byte[]) this.object, 0, reallen);
				} else {
					this.object = value;
				}
				break;
			}
			case 27: /* UNICODE */
			case 28: /* LONGUNI */ {
				int i;
				char jval[] = null;
				int len2;

				// Two bytes per UTF-16 unit; an odd trailing byte is dropped.
				len2 = reallen / 2;
				jval = new char[len2];

				/* Merge 16-bit in big endian format to java unicode string */
				for (i = 0; i < len2; i++) {
					int cval;

					cval = 0;
					cval <<= 8;
					cval |= value[i * 2 + 0] & 0xff;
					cval <<= 8;
					cval |= value[i * 2 + 1] & 0xff;

					jval[i] = (char) cval;
				}
				this.object = new String(jval);
				break;
			}
			default: {
				System.out.println("jDALFieldItem.initFromDALValue(): " + "Support for new type needed: type = "
						+ Integer.toString(type));
			}
			}
		}
	}

	/**
	 * Register an Object (Internal function)
	 * 
	 * @param object
	 *            the Java object to register
	 */

	public void initFromObject(Object object) throws SQLException {
		this.object = object;

		/* If we are getting a null pointer */

		if (object == null) {
			this.objtype = jDALSession.A_SQL_NULL;
		}

		/* Supported types */

		else if (object instanceof java.lang.Boolean) {
			this.objtype = jDALSession.A_BOOLEAN;
		} else if (object instanceof java.lang.Byte) {
			this.objtype = jDALSession.A_TINYINT;
			this.object = new Integer(((Byte) object).intValue());
		} else if (object instanceof java.lang.Short) {
			this.objtype = jDALSession.A_SMINT;
			this.object = new Integer(((Short) object).intValue());
		} else if (object instanceof java.lang.Integer) {
			this.objtype = jDALSession.A_INTEGER;
		} else if (object instanceof java.lang.Long) {
			// A Long goes whole as BIGINT, so values outside the int range keep their value.
			this.objtype = jDALSession.A_BIGINT;
		} else if (object instanceof java.lang.Float) {
			this.objtype = jDALSession.A_SMFLOAT;
			this.object = new Double(((Float) object).floatValue());
		} else if (object instanceof java.lang.Double) {
			this.objtype = jDALSession.A_FLOAT;
		} else if (object instanceof BigDecimal) {
			this.objtype = jDALSession.A_DECIMAL;
		} else if (object instanceof java.lang.String) {
			this.objtype = jDALSession.A_JSTRING;
		} else if (object instanceof Date) {
			this.objtype = jDALSession.A_DATE;
		} else if (object instanceof Time) {
			this.objtype = jDALSession.A_TIME;
		} else if (object instanceof Timestamp) {
			this.objtype = jDALSession.A_TIMESTAMP;
		} else if (object instanceof byte[]) {
			// byte arrays over 65535 bytes are sent as LONGBIN, shorter ones as VARBIN.
			if (((byte[]) object).length > 65535) {
				this.objtype = jDALSession.A_LONGBIN;
			} else {
				this.objtype = jDALSession.A_VARBIN;
			}
		} else if (object instanceof char[]) {
			this.objtype = jDALSession.A_JSTRING;
			this.object = new String((char[]) object);
		}

		/* Additionally there are these LOB types... */

		else if (object instanceof InputStream) {
			this.objtype = jDALSession.A_LONGBIN;
		} else if (object instanceof Reader) {
			this.objtype = jDALSession.A_LONGUNI;
		} else if (object instanceof Blob) {
			this.objtype = jDALSession.A_LONGBIN;
		} else if (object instanceof Clob) {
			this.objtype = jDALSession.A_LONGUNI;
		} else {
			throw new SQLException("jDALFieldItem.exec(): Unsupported data type", "", jDALException.ERROR_UNSUPPORTED_DATA_TYPE);
		}
	}

	/*
	 * This method initializes a field item from a DAL Item
	 */

	private void initFromSession(jDALSession session) throws IOException, SQLException {
		byte field[];
		int type;
		int length;
		int scale;
		int flags;

		/* Fetch data data */

		field = session.getItem();
		type = session.params[0];
		length = session.params[1] & 0xffff;
		scale = session.params[2];
		flags = session.params[3];

		/* Check if data is broken into segments */

		if ((flags & jDALSession.AF_MOREDATA) != 0) {
			byte tmp[];

			/* Take first segment */

			if (length < 0) {
				throw new SQLException("jDALFieldItem: invalid field length");
			}
			checkLength(field, length);
			tmp = new byte[length];
			System.arraycopy(field, 0, tmp, 0, length);
			field = tmp;
			// After joining, field holds exactly the data, so -1 tells initFromDALValue to use the
			// whole array.
			length = -1;

			/* Read data until last segment is returned */

			while ((session.params[3] & jDALSession.AF_MOREDATA) != 0) {
				/* Get another segment */

				byte newField[] = session.getItem();
				int seglen = session.params[1] & 0xffff;
				// Checks that the declared segment length is non-negative, fits the received
				// buffer and cannot overflow the joined size.
				if (seglen < 0 || newField == null || seglen > newField.length
						|| seglen > Integer.MAX_VALUE - field.length) {
					throw new SQLException("jDALFieldItem: invalid field length");
				}
				tmp = new byte[field.length + seglen];

				System.arraycopy(field, 0, tmp, 0, field.length);
				System.arraycopy(newField, 0, tmp, field.length, seglen);

				field = tmp;
			}
		}

		/* Initialize objects */

		checkLength(field, length);
		initFromDALValue(flags, type, scale, length, field);

		// A NULL BOOLEAN with flag 2 is a status item: the next item carries a code whose negation
		// becomes objtype, and J_ERRORDATA brings error details read from the session.
		if ((object == null) && (type == jDALSession.A_BOOLEAN) && ((flags & jDALSession.AF_FMTOUT) != 0)) {
			field = session.getItem();
			checkLength(field, session.params[1]);
			initFromDALValue(session.params[3], session.params[0], session.params[2], session.params[1], field);

			objtype = -toInteger(0);
			if (objtype == J_ERRORDATA) {
				object = new jDALError(session);
			} else {
				object = null;
			}
		}

		/* Escapes */

		else if ((flags & jDALSession.AF_ESCAPE) != 0) {
			int specialresult;

			specialresult = toInteger(0);

			// Escape items with a non-negative value mark a plain escape; negative values are
			// result codes such as J_CURSORRESULT.
			if (specialresult >= 0) {
				objtype = jDALFieldItem.J_ESCAPE;
			} else {
				objtype = specialresult;
				if (objtype == J_ERRORDATA) {
					object = new jDALError(session);
				} else {
					object = null;
				}
			}
		}
	}

	/**
	 * This method initializes a field item from a cursor
	 */

	public void initFromCursor(jDALSession session, int row, int col) throws SQLException {
		byte field[];
		int type;
		int length;
		int scale;

		/* Retrieve cursor data */

		field = session.getField(row, col);
		type = session.iparams[0];
		length = session.iparams[1];
		scale = session.iparams[2];
		objflags = session.iparams[3];

		/* Initialize objects */

		switch (type) {
		case jDALSession.A_LONGCHAR:
		case jDALSession.A_LONGBIN: {
			/* Check if null LOB */

			if ((objflags & jDALSession.AF_ISNULL) != 0) {
				objtype = 0;
				object = null;

			}

			/* Read defined length */

			else {
				if (length < 0) {
					throw new SQLException("jDALFieldItem: invalid field length");
				}
				objtype = type;
				object = new byte[length];

				session.getBlob(field, 0, length, (byte[]) object);
			}
			break;
		}

		case jDALSession.A_LONGUNI: {
			/* Check if null LOB */

			if ((objflags & jDALSession.AF_ISNULL) != 0) {
				objtype = 0;
				object = null;

			}

			/* Read defined length */

			else {
				char[] chars;

				if (length < 0) {
					throw new SQLException("jDALFieldItem: invalid field length");
				}
				// The length is in bytes and the buffer holds UTF-16 units, so 10 bytes give 5
				// chars.
				chars = new char[length / 2];
				objtype = type;

				session.getBlobString(field, 0, length / 2, chars);

				object = new String(chars);
			}
			break;
		}

		default: {
			checkLength(field, length);
			initFromDALValue(objflags, type, scale, length, field);
			break;
		}
		}
	}

	/*
	 * Verifies that a declared field length fits the received data
	 */

	private static void checkLength(byte[] value, int len) throws SQLException {
		// A null value is let through here, so initFromDALValue must cope with the type on its
		// own.
		if (value != null && len > value.length) {
			throw new SQLException("jDALFieldItem: invalid field length");
		}
	}

	/**
	 * Convert registered object to an integer
	 * 
	 * @param defval
	 *            the value returned when the object is not integer compatible
	 * @return the integer value of the registered object. If it is not an
	 *         integer compatible object defval is returned
	 */

	public int toInteger(int defval) {
		if (object != null) {
			if (object instanceof java.lang.Integer) {
				return ((Integer) object).intValue();
			} else if (object instanceof java.lang.Double) {
				return ((Double) object).intValue();
			} else if (object instanceof java.lang.String) {
				return Integer.valueOf((String) object).intValue();
			}
		}
		return defval;
	}

	/**
	 * Convert the field item to a string
	 * 
	 * @return the string representation
	 */

	public String toString() {
		if (object != null) {
			if (object instanceof java.lang.String) {
				return (String) object;
			} else {
				return object.toString();
			}
		}
		return null;
	}

	/**
	 * Show debug counters
	 */

	static public void debugCount() {
		System.out.println("Alloc count: " + new Integer(alloc_count).toString());
		System.out.println("Free count : " + new Integer(free_count).toString());
		System.out.println("New count  : " + new Integer(new_count).toString());
	}

	/**
	 * Return items to the free list
	 * 
	 * @return the object stored in the field item
	 */

	public Object free() {
		Object myobject;

		/*
		 * Prepare
		 */

		myobject = object;
		object = null;
		objflags = 0;
		objtype = 0;

		/*
		 * Return to the free list
		 */

		synchronized (jDALFieldItem.class) {
			link = freeList;
			freeList = this;
			free_count++;
		}
		return myobject;
	}

	/**
	 * Allocate items from the free list
	 * 
	 * @return the allocated (new) item
	 */

	static public jDALFieldItem newjDALFieldItem() {
		jDALFieldItem i;

		synchronized (jDALFieldItem.class) {
			alloc_count++;
			if (null != (i = freeList)) {
				freeList = i.link;
			} else {
				new_count++;
			}
		}
		// The pool only reuses items; when it is empty a new item is made.
		return i != null ? i : new jDALFieldItem();
	}

	/**
	 * Helper method
	 * 
	 * There is one creation method for each of the supported datatypes
	 * 
	 * The creation methods allocate items from the global free list
	 * 
	 * The allocated item is registered with the specified value and type
	 * 
	 * @return the allocated (new or reused) item
	 */

	public static jDALFieldItem newjDALFieldItem(jDALSession session) throws IOException, SQLException {
		jDALFieldItem item = newjDALFieldItem();
		item.initFromSession(session);

		return item;
	}

	public static jDALFieldItem newjDALFieldItem(int i) {
		jDALFieldItem item = newjDALFieldItem();
		item.initFromInteger(i);

		return item;
	}

	public static jDALFieldItem newjDALFieldItem(String s) {
		jDALFieldItem item = newjDALFieldItem();
		item.initFromString(s);

		return item;
	}

	public static jDALFieldItem newjDALFieldItem(Timestamp t) {
		jDALFieldItem item = newjDALFieldItem();
		item.initFromTimestamp(t);

		return item;
	}

	public static jDALFieldItem newjDALFieldItem(Object o) throws SQLException {
		jDALFieldItem item = newjDALFieldItem();
		item.initFromObject(o);

		return item;
	}
}
