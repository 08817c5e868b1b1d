/*
 * Wraps a PrintStream so each line begins with a millisecond timestamp and a space, tracked by one
 * isNewLine flag that print calls clear and println calls set. The prefix is written only by the
 * first write of a line, so print("a"); print("b"); println("c") yields one timestamp followed by
 * "abc". Only println(String), and println(Object) through it, checks notifyString and wakes
 * threads waiting on notifyObject.
 */
package com.brimevan.p1;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A PrintStream that prepends every line with a timestamp. Also,
 * contains a hook, setNotifyObjectAndNotifyString(), to run a notifyAll()
 * on the notifyObject when the notifyString appears at the beginning of
 * a line.
 * 
 * The isNewLine logic is pretty weak but works as long as one of the
 * println() methods is eventually called.
 */
public class TimestampPrintStream extends PrintStream {
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * One Date reused for every prefix; setTime refreshes it to the current clock just before each
	 * format.
	 */
	private Date date = new Date();
	/**
	 * True when the next write starts a line: at construction and after any println.
	 */
	private boolean isNewLine = true;
	/**
	 * Both stay null until the hook is set; notifyObject must be non-null whenever notifyString
	 * is, because println(String) synchronizes on it.
	 */
	private Object notifyObject;
	private String notifyString;
	
	public TimestampPrintStream(OutputStream out, boolean autoFlush) {
		super(out, autoFlush);
	}

	/**
	 * Hook to notify above
	 */
	public void setNotifyObjectAndNotifyString(Object notifyObject, String notifyString) {
		this.notifyObject = notifyObject;
		this.notifyString = notifyString;
	}
	
	public void print(boolean b) {
		// Clearing isNewLine right after the prefix keeps later print calls on the same line
		// unprefixed.
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.print(b);
		isNewLine = false;
	}

	public void print(char c) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.print(c);
		isNewLine = false;
	}

	public void print(char[] s) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.print(s);
		isNewLine = false;
	}

	public void print(double d) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.print(d);
		isNewLine = false;
	}

	public void print(float f) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.print(f);
		isNewLine = false;
	}

	public void print(int i) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.print(i);
		isNewLine = false;
	}

	public void print(long l) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.print(l);
		isNewLine = false;
	}

	public void print(String s) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.print(s);
		isNewLine = false;
	}

	public void print(Object obj) {
		// Routes through print(String) so objects get the same prefix handling; a null obj prints
		// as "null".
		print(String.valueOf(obj));
	}

	/**
	 * An empty line gets the timestamp with no trailing space before the line separator.
	 */
	public void println() {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			isNewLine = false;
		}
		super.println();
		isNewLine = true;
	}

	public void println(boolean b) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		// PrintStream.println(x) may call the overridden print(x); clearing isNewLine beforehand
		// stops that call from writing a second timestamp.
		super.println(b);
		// Set only after the line ends, so the next write of any kind starts a new prefixed line.
		isNewLine = true;
	}

	public void println(char c) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.println(c);
		isNewLine = true;
	}

	public void println(char[] s) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.println(s);
		isNewLine = true;
	}

	public void println(double d) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.println(d);
		isNewLine = true;
	}

	public void println(float f) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.println(f);
		isNewLine = true;
	}

	public void println(int i) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.println(i);
		isNewLine = true;
	}

	public void println(long l) {
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.println(l);
		isNewLine = true;
	}

	public void println(String s) {
		// The check runs before the text is written, so waiters can wake before the line reaches
		// the stream; a null s or unset notifyString skips it.
		if ((notifyString != null) && (s != null) && s.startsWith(notifyString)) {
			// notifyAll needs the caller to hold the object's monitor, hence the synchronized
			// block.
			synchronized (notifyObject) {
				notifyObject.notifyAll();
			}
		}
		if (isNewLine) {
			date.setTime(System.currentTimeMillis());
			super.print(df.format(date));
			super.print(" ");
			isNewLine = false;
		}
		super.println(s);
		isNewLine = true;
	}

	public void println(Object obj) {
		// Delegating lets an object's string form trigger the notify hook as well.
		println(String.valueOf(obj));
	}
}
