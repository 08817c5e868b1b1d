/*
 * Carries out file transfers for a Handler by starting the curl executable as a separate process
 * for each operation, using FTP over SSL in passive mode and creating remote directories as
 * needed. open reads the user, password and host once. The transfer methods then build curl
 * arguments from those values and from url, and hand them to execCurl, which runs the process,
 * waits for it and turns a failing exit value into an exception. Downloads and ranged reads land
 * in temporary files that are checked, appended or returned as streams, and uploads go through a
 * temporary file first. Each temporary file is handed to FileDeleter instead of being deleted at
 * once.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.RewindableInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class FTPS extends Handler {

	/**
	 * These three fields are set by open and stay null until openHandler has run, so transfers
	 * must come after it.
	 */
	protected String user;
	protected String password;
	protected String host;

	/**
	 * This is the working directory of each curl process, so a file curl saves under its remote
	 * name, as renameFile's -O download does, lands here.
	 */
	private final static String curlPath = ".\\";
	private final static String[] curlCmd = { "curl.exe",
			"--ftp-ssl", "--ftp-pasv", "--ftp-create-dirs" };
	/**
	 * This local file is uploaded by isServerInformationCorrect to test the account details.
	 */
	private final static File servertest = new File("servertest.dat");

	/**
	 * Each read overwrites the same 1024-byte buffer, so only the bytes of the last read are
	 * printed.
	 */
	private static void printInputStream(InputStream errorStream) {
		int bytesRead = 0;
		byte[] b = new byte[1024];
		try {
			do {
				bytesRead = errorStream.read(b, 0, 1024);
				// If read returns 1024 bytes and more are available, then get
				// more bytes.
			} while (bytesRead == 1024 && errorStream.available() > 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(new String(b, 0, bytesRead));
	}

	/**
	 * The URL of a path from the account's root; a URL holds no space, so a space is sent as %20.
	 */
	private static String url(String host, String path) {
		return "ftp://" + host + "/" + path.replace(" ", "%20");
	}

	private static int execCurl(String[] args, int retries) throws P1NoSuchFileException,
			P1NoDataException, IOException {
		int retryCount = 0;
		int retval = 0;
		// The buffer is created once before the retry loop, so every attempt passes its error
		// output to it, and it is printed only when the final exit value is a failure.
		ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
		// an argument list: a path or password with a space stays one argument
		String[] command = new String[curlCmd.length + args.length];
		System.arraycopy(curlCmd, 0, command, 0, curlCmd.length);
		System.arraycopy(args, 0, command, curlCmd.length, args.length);
		// The debug line masks the token after -u, which is where user:password sits.
		if (Main.debugOn)
			System.out.println(String.join(" ", command).replaceAll("-u \\S+", "-u ****"));

		Process curlProcess;
		do {
			boolean realwaitforCurl = false;
			// Both output pipes are drained on their own threads, so curl can't stall on a full
			// pipe while waitFor blocks.
			StreamCatcher stdOutCatcher = new StreamCatcher();
			StreamCatcher stdErrCatcher = new StreamCatcher();
			curlProcess = Runtime.getRuntime().exec(command, null, new File(curlPath));
			stdErrCatcher.setErrorStream(curlProcess.getErrorStream(), true, errBuffer);
			stdOutCatcher.setOutputStream(curlProcess.getInputStream(), false);
			stdErrCatcher.start();
			stdOutCatcher.start();
			// An interrupt doesn't end the wait; waitFor is called again until curl has exited.
			while (!realwaitforCurl) {
				try {
					curlProcess.waitFor();
					realwaitforCurl = true;
				} catch (InterruptedException e) {
				}
			}
			retval = curlProcess.exitValue();
			// retryCount only grows when retries is positive. With retries 0 the count stays 0,
			// the condition 0 < 0 fails and curl runs once. With 3, curl runs at most three times,
			// stopping early on exit 0.
			if (retries > 0)
				retryCount++;
		}
		while (curlProcess.exitValue() != 0 && retryCount < retries);

		// Exit values 0 and 36 both return 0. Any other value prints the captured error output and
		// throws, so callers never see a non-zero return.
		switch (retval) {
			case 0:
				return 0;
			case 36:
				return 0;
			default:
				byte[] consoleOutput = errBuffer.toByteArray();
				System.err.write(consoleOutput, 0, consoleOutput.length);
				throw new P1NoSuchFileException("Couldn't retrieve file errorcode: " + retval);
		}
	}

	private File getFile(String sourcePath, File targetFile, String user, String password, String host) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {

		String[] command = { "-o",
				targetFile.getAbsolutePath(),
				"-u",
				user + ":" + password,
				url(host, sourcePath) };

		try {
			execCurl(command, 0);
		} catch (IOException e) {
			handleException(e);
		}

		// Even after curl reports success, a missing target means nothing was written, and a
		// zero-length one means the download brought no bytes.
		if (!targetFile.exists()) {
			throw new P1NoSuchFileException("Can't get file: " + sourcePath);
		}
		if (targetFile.length() == 0) {
			throw new P1NoDataException("File has no data: " + sourcePath);
		}

		return targetFile;
	}

	private File renameFile(String from, String to, String user, String password, String host) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		try {
			// The rename rides on a download of protolog/last.log. The two -Q commands, each with
			// a leading '-', are sent after that transfer and rename from to to, both taken from
			// the root.
			execCurl(new String[] { "-u",
					user + ":" + password,
					"-O", url(host, "protolog/last.log"),
					"-Q", "-RNFR /" + from, "-Q", "-RNTO /" + to }, 0);
		} catch (IOException e) {
			handleException(e);
		}
		// This always returns null, so callers learn of a failure only through an exception.
		return null;
	}

	private int appendToFile(String sourcePath, String newData, String user, String password, String host) throws P1NoDataException, P1NoSuchFileException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		File tmp = null;
		FileWriter out = null;
		int status = 0;

		try {
			tmp = File.createTempFile("tmp", ".dat", Main.TEMP_FILE_FOLDER);
			// FileWriter encodes newData in the platform's default charset.
			out = new FileWriter(tmp);
			out.write(newData);
			out.close();
			// Clearing out records a successful close, so the finally block closes the writer only
			// when writing failed.
			out = null;
			// -a makes curl append the upload to the remote file instead of replacing it.
			String[] cmd = { "-T",
					tmp.getCanonicalPath(),
					"-u",
					user + ":" + password,
					"-a", url(host, sourcePath) };
			status = execCurl(cmd, 0);
		} catch (IOException e) {
			handleException(e);
		} finally {
			if (tmp != null) {
				FileDeleter.scheduleFileForDeletion(tmp);
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					//Fehler beim schliessen der Datei soll unberuecksichtigt
					// bleiben
				}
			}
		}
		return status;
	}

	/**
	 * Returns 0 on success. Any failure, including the exception execCurl throws for a bad exit
	 * value, is printed and becomes -1.
	 */
	private static int putFile(File file, String targetPath, String user, String password, String host) {
		try {
			String[] cmd = { "-T",
					file.getCanonicalPath(),
					"-u",
					user + ":" + password,
					url(host, targetPath) };
			return execCurl(cmd, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	private File regetFile(String sourcePath, File targetFile, String user, String password, String host) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {

		FileOutputStream p1File = null;
		FileInputStream curlFile = null;
		File tempCurlFile = null;
		int fileOffset = 0;

		try {
			// The lock is on the File object itself, so it only keeps apart callers that pass the
			// same instance.
			synchronized (targetFile) {
				//determine offset
				try {
					// available on a fresh stream gives the local file's byte count, so 4096 bytes
					// already held makes curl start at offset 4096. If the file can't be opened,
					// the offset stays 0.
					FileInputStream local = new FileInputStream(targetFile);
					fileOffset = local.available();
					local.close();
				} catch (Exception e) {

				}
				tempCurlFile = File.createTempFile("tmp", ".app", Main.TEMP_FILE_FOLDER);
				String[] command = { "-o",
						tempCurlFile.getCanonicalPath(),
						"-u",
						user + ":" + password,
						"-r", String.valueOf(fileOffset), url(host, sourcePath) };
				if (execCurl(command, 0) != 0) {
					throw new P1NoSuchFileException("Can't get file: " + sourcePath);
				}
				if (tempCurlFile.length() == 0) {
					throw new P1NoDataException("File has no data: " + sourcePath);
				}

				curlFile = new FileInputStream(tempCurlFile.getCanonicalPath());

				// Existing content is kept, and the downloaded part is added after it.
				if (targetFile.exists()) {
					//Append behind the data already present
					p1File = new FileOutputStream(targetFile, true);
				} else {
					targetFile.createNewFile();
					p1File = new FileOutputStream(targetFile);
				}

				// Read all bytes from temporary curl file and write to real target file
				int readBuf = 1024;
				// The copy runs in 1024-byte chunks, and the last chunk shrinks to what is left:
				// 2500 bytes go as 1024, 1024 and 452, and then available reaches 0. The earlier
				// length check ensures at least one byte is there.
				byte[] readBytes = new byte[readBuf];
				do {
					if (curlFile.available() < 1024)
						readBuf = curlFile.available();
					int read = curlFile.read(readBytes, 0, readBuf);
					p1File.write(readBytes, 0, read);
				} while (curlFile.available() != 0);
			}
		} catch (IOException e) {
			handleException(e);
			return null;
		} finally {
			// The temporary file is only scheduled for deletion; FileDeleter removes it later.
			if (tempCurlFile != null) {
				FileDeleter.scheduleFileForDeletion(tempCurlFile);
			}
			try {
				if (p1File != null) {
					p1File.close();
				}
			} catch (IOException e) {
			}
			try {
				if (curlFile != null) {
					curlFile.close();
				}
			} catch (IOException e) {
			}
		}
		return targetFile;
	}

	private static boolean isServerInformationCorrect(String user, String password, String host) {
		try {
			// True only when uploading servertest.dat as servertest gives status 0.
			return 0 == putFile(servertest, "servertest", user, password, host);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	protected void open() throws URISyntaxException {
		synchronized (this) {
			URI serverUri = new URI(getURL());
			// This throws URISyntaxException when the authority can't be parsed as a server, and
			// openHandler passes that to handleException.
			serverUri.parseServerAuthority();

			// getURL() leaves out the user and password; setURL keeps them apart
			user = getUser();
			password = getPassword();
			host = serverUri.getHost();
		}
	}

	public void openHandler(boolean readOnly) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		try {
			open();
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * There is nothing to release, because each transfer starts and ends its own curl process.
	 */
	public void closeHandler(boolean keepSession) {
	}

	public void getFile(String sourcePath, File targetFile) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		getFile(sourcePath, targetFile, user, password, host);
	}

	public void regetFile(String sourcePath, File targetFile, String lettersRead, int bytes) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		// The resume offset comes from the local file's current length.
		regetFile(sourcePath, targetFile, user, password, host);
	}

	public void appendToFile(String sourcePath, String newData) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		// Missing-file and no-data failures are rethrown as P1UnhandledException.
		try {
			appendToFile(sourcePath, newData, user, password, host);
		} catch (P1NoSuchFileException e) {
			throw new P1UnhandledException(e);
		} catch (P1NoDataException e) {
			throw new P1UnhandledException(e);
		}
	}

	protected InputStream getStream(String file, long start, int length, SizeValue dataSize) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		File tmp = null;
		try {
			tmp = File.createTempFile("tmp", ".get", Main.TEMP_FILE_FOLDER);
			// The range is inclusive: start 100 with length 50 gives 100-149, while a length of 0
			// or less gives 100- and reads to the end.
			execCurl(new String[] { "-o",
					tmp.getCanonicalPath(),
					"-u",
					user + ":" + password,
					"-r", start + "-" + (length > 0 ? String.valueOf(start + length - 1) : ""),
					url(host, file) }, 0);
			// The stream reads a temporary file that the finally block schedules for deletion, and
			// FileDeleter retries and requeues a file whose delete fails.
			return new FileInputStream(tmp);
		} catch (IOException e) {
			handleException(e);
			return null;
		} finally {
			FileDeleter.scheduleFileForDeletion(tmp);
		}
	}

	public void putFile(RewindableInputStream inStream, int bytesTotal, String remoteFile, WriterState ws, int versionId, int split, int fileSize) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		File tmp = null;
		try {
			tmp = File.createTempFile("tmp", ".put", Main.TEMP_FILE_FOLDER);
			// The whole stream is copied to a temporary file first, because curl uploads from a
			// local path.
			copyInputStreamToFile((InputStream) inStream, tmp, false, null);
			if (putFile(tmp, remoteFile, user, password, host) != 0) {
				throw new IOException("Can't put file: " + remoteFile);
			}
		} catch (IOException e) {
			handleException(e);
		} finally {
			FileDeleter.scheduleFileForDeletion(tmp);
		}
	}

	public void putFile(File file, String targetPath) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		// A non-zero status from the static putFile, which is -1 after any failure, goes to
		// handleException as an IOException.
		if (putFile(file, targetPath, user, password, host) != 0) {
			handleException(new IOException("Can't put file: " + targetPath));
		}
	}

	public void renameFile(String from, String to) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException {
		try {
			renameFile(from, to, user, password, host);
		} catch (P1NoDataException e) {
			throw new P1UnhandledException(e);
		}
	}

	public void deleteFile(String afile) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException {
		throw new P1UnhandledException(new P1Exception("Not implemented"));
	}
}
