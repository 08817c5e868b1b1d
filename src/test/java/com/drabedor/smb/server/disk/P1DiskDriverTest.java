/*
 * Runs P1DiskDriver through the calls a file server makes on a share: tree open, create, open,
 * read, write, close, search, rename, delete, and volume and disk information, against an H2
 * database in a temporary folder. Class setup builds the pool, the driver and one tree connection.
 * It then seeds space 1, Docs, with a folder ro that refuses writes and a file seen.txt inside it.
 * The write, read and list helpers chain the driver's calls as a client would: open or create,
 * read or write at offset 0, close; or start a search and step through it. All tests share the
 * driver, session, tree and database, so each works on its own file names.
 */
package com.drabedor.smb.server.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brimevan.p1.transfer.FTPMessageQueue;
import com.brimevan.p1.transfer.MessageQueue;
import com.brimevan.p1.transfer.P1API;
import com.brimevan.p1.transfer.P1DBConnectionPool;
import com.drabedor.server.SrvSession;
import com.drabedor.server.filesys.AccessDeniedException;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.FileExistsException;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The disk driver plug-in as the SMB server calls it, over the P1 database stand-in seeded with
 * H2's Shell: one space "Docs" with a read-only folder "ro".
 */
class P1DiskDriverTest
{
	/**
	 * Static, so one folder serves the whole class; it holds the H2 file p1.
	 */
	@TempDir
	static Path dir;
	static P1DiskDriver driver;
	/**
	 * One session stands for the client in every driver call.
	 */
	static SrvSession sess = new SrvSession();
	static TreeConnection tree;

	@BeforeAll
	static void start() throws Exception
	{
		// Set before the pool is created so that the driver's database and the shell helper's
		// dir/p1 are the same.
		System.setProperty("p1.data", dir.toString());
		new P1DBConnectionPool();
		driver = new P1DiskDriver();
		// The share's context gets only a LocalPath argument, the relative name share.
		tree = new TreeConnection(driver.createContext(localPath("share")));
		driver.treeOpened(sess, tree);
		// The space URL carries FTP credentials from P1_TEST_USER and P1_TEST_PASSWORD when those
		// are set; the blob test below reads from the server this URL names.
		shell("INSERT INTO SPACE (ID, TITLE, URL) VALUES (1, 'Docs', 'ftp://" + env("P1_TEST_USER", "p1test") + ":"
				+ env("P1_TEST_PASSWORD", "p1pass") + "@127.0.0.1/disktest'); "
				+ "INSERT INTO FILE (SPACE_ID, PATH, FOLDER, ATTRIBUTES) VALUES (1, 'ro', TRUE, 1); "
				+ "INSERT INTO FILE (SPACE_ID, PATH) VALUES (1, 'ro\\seen.txt')");
	}

	static String env(String name, String otherwise)
	{
		// An unset variable gives the default.
		return System.getenv(name) != null ? System.getenv(name) : otherwise;
	}

	static NameValueList localPath(String path)
	{
		NameValueList args = new NameValueList();
		args.addItem(new NameValue("LocalPath", path));
		return args;
	}

	static void shell(String sql) throws Exception
	{
		// the first login creates the tables
		P1DBAccess.getInstance().directoryExists("\\");
		new Shell().runTool("-url", "jdbc:h2:" + dir.resolve("p1") + ";AUTO_SERVER=TRUE", "-user", "sa", "-sql", sql);
	}

	/**
	 * fileExists answers 1 for a file, 2 for a folder and 0 for nothing, so an existing file is
	 * opened and anything else is created; the bytes go in at file offset 0.
	 */
	static void write(DiskInterface d, String path, String text) throws IOException
	{
		FileOpenParams params = new FileOpenParams(path, 0, false, false);
		NetworkFile file = d.fileExists(sess, tree, path) == 1 ? d.openFile(sess, tree, params) : d.createFile(sess, tree, params);
		byte[] data = text.getBytes();
		d.writeFile(sess, tree, file, data, 0, data.length, 0);
		d.closeFile(sess, tree, file);
	}

	static String read(DiskInterface d, String path) throws IOException
	{
		NetworkFile file = d.openFile(sess, tree, new FileOpenParams(path, 0, true, false));
		// A single readFile into a 1000-byte buffer, enough for the short texts these tests write;
		// the count it returns bounds the string.
		byte[] buf = new byte[1000];
		int len = d.readFile(sess, tree, file, buf, 0, buf.length, 0);
		d.closeFile(sess, tree, file);
		return new String(buf, 0, len);
	}

	/**
	 * Collects the names a search yields; a name whose attributes have 0x10, the directory bit,
	 * gets a trailing backslash, as "sub\" in the listings below.
	 */
	static List<String> list(DiskInterface d, String path, int attributes) throws IOException
	{
		List<String> names = new ArrayList<String>();
		SearchContext search = d.startSearch(sess, tree, path, attributes);
		FileInfo info = new FileInfo();
		while (search.nextFileInfo(info))
			names.add(info.getFileName() + ((info.getFileAttributes() & 0x10) != 0 ? "\\" : ""));
		return names;
	}

	@Test
	void listShowsSpacesAndMatchesWildcards() throws Exception
	{
		driver.createDirectory(sess, tree, new FileOpenParams("\\Docs\\l", 0x10, false, false));
		driver.createDirectory(sess, tree, new FileOpenParams("\\Docs\\l\\sub", 0x10, false, false));
		write(driver, "\\Docs\\l\\a.txt", "a");
		write(driver, "\\Docs\\l\\b.doc", "b");

		// At the root the spaces are listed as folders, here only Docs.
		assertEquals(List.of("Docs\\"), list(driver, "\\*", 0x10));
		// sub is left out by the *.txt pattern even though 0x10 asks for folders.
		assertEquals(List.of("a.txt"), list(driver, "\\Docs\\l\\*.txt", 0x10));
		// Attributes 0 leave folders out: sub is missing although * matches it.
		assertEquals(List.of("a.txt", "b.doc"), list(driver, "\\Docs\\l\\*", 0));
		// *.* also matches names without a dot, so with 0x10 the folder sub joins the two files.
		assertEquals(List.of("a.txt", "b.doc", "sub\\"), list(driver, "\\Docs\\l\\*.*", 0x10));
	}

	@Test
	void infoTellsFilesFromFolders() throws Exception
	{
		write(driver, "\\Docs\\i.txt", "four");
		assertEquals(1, driver.fileExists(sess, tree, "\\Docs\\i.txt"));
		// The space itself counts as a folder.
		assertEquals(2, driver.fileExists(sess, tree, "\\Docs"));
		assertEquals(0, driver.fileExists(sess, tree, "\\Docs\\none"));
		FileInfo info = driver.getFileInformation(sess, tree, "\\Docs\\i.txt");
		assertEquals("i.txt", info.getFileName());
		assertEquals(4, info.getSize());
		// seen.txt reports exactly the read-only bit 0x01 although its row sets no ATTRIBUTES.
		assertEquals(0x01, driver.getFileInformation(sess, tree, "\\Docs\\ro\\seen.txt").getFileAttributes());
	}

	@Test
	void writtenFileReadsBack() throws Exception
	{
		write(driver, "\\Docs\\new.txt", "hello");
		assertEquals("hello", read(driver, "\\Docs\\new.txt"));
	}

	@Test
	void writeAgainBecomesNextVersionAfterAutoCommit() throws Exception
	{
		P1DBAccess db = P1DBAccess.getInstance();
		P1API api = new P1API("test", "testpbt.log");
		write(driver, "\\Docs\\v.txt", "one");
		// The auto-commit turns the new file into its first version and leaves no working copy
		// image behind.
		api.performNewFileAutoCommit();
		int first = db.getCurrentVersionLocalId("\\Docs\\v.txt");
		assertNotEquals(-1, first);
		assertNull(db.getWorkingCopyImagePath("\\Docs\\v.txt"));

		write(driver, "\\Docs\\v.txt", "two!");
		// A second write changes only the working copy; the current version stays the first until
		// performFileAutoCommit runs.
		assertEquals(first, db.getCurrentVersionLocalId("\\Docs\\v.txt"));
		api.performFileAutoCommit();
		int second = db.getCurrentVersionLocalId("\\Docs\\v.txt");
		// The new version's parent is the first, and its BLOB file holds the new text.
		assertEquals(first, db.getParentVersionLocalId(second));
		assertEquals("two!", Files.readString(Path.of(db.getBLOBFilePath("\\Docs\\v.txt"))));
		assertEquals("two!", read(driver, "\\Docs\\v.txt"));
	}

	@Test
	void folderIsMadeAndRemoved() throws Exception
	{
		driver.createDirectory(sess, tree, new FileOpenParams("\\Docs\\f", 0x10, false, false));
		assertEquals(2, driver.fileExists(sess, tree, "\\Docs\\f"));
		write(driver, "\\Docs\\f\\x", "x");
		// A folder that still holds a file can't be removed.
		assertThrows(IOException.class, () -> driver.deleteDirectory(sess, tree, "\\Docs\\f"));
		driver.deleteFile(sess, tree, "\\Docs\\f\\x");
		driver.deleteDirectory(sess, tree, "\\Docs\\f");
		assertEquals(0, driver.fileExists(sess, tree, "\\Docs\\f"));
	}

	@Test
	void renamedFileKeepsItsContent() throws Exception
	{
		write(driver, "\\Docs\\r1.txt", "moved");
		driver.renameFile(sess, tree, "\\Docs\\r1.txt", "\\Docs\\r2.txt");
		assertEquals(0, driver.fileExists(sess, tree, "\\Docs\\r1.txt"));
		assertEquals("moved", read(driver, "\\Docs\\r2.txt"));
	}

	@Test
	void deletedFileIsGoneAndItsNameFree() throws Exception
	{
		write(driver, "\\Docs\\d.txt", "old");
		driver.deleteFile(sess, tree, "\\Docs\\d.txt");
		assertEquals(0, driver.fileExists(sess, tree, "\\Docs\\d.txt"));
		// Writing the freed name creates a fresh file with the new content.
		write(driver, "\\Docs\\d.txt", "new");
		assertEquals("new", read(driver, "\\Docs\\d.txt"));
	}

	@Test
	void volumeAndDiskSize()
	{
		// A null session is accepted for both volume and disk information.
		assertNotNull(driver.getVolumeInformation(null).getVolumeLabel());
		SrvDiskInfo disk = new SrvDiskInfo();
		driver.getDiskInformation(null, disk);
		// no BLOB store at ..\database\databases\p1\SysBlobs: the fixed 1 GiB
		assertEquals(2048, disk.getBlockSize());
		assertEquals(524288, disk.getFreeUnits());
		assertEquals(524288, disk.getTotalUnits());
	}

	@Test
	void blobOnlyOnTheFtpServerIsFetched() throws Exception
	{
		String gid = "0000018D2A3B4C5D0070000ABCD";
		// The blob is written under P1_FTP_HOME, or its default, in the disktest folder the space
		// URL names, so the FTP server can serve it.
		Path blob = Path.of(env("P1_FTP_HOME", "/home/p1test"), "disktest", "data", "007", gid);
		Files.createDirectories(blob.getParent());
		Files.writeString(blob, "from the server");
		// SIZE 15 is the length of "from the server"; the version row names the blob only by its
		// global id.
		shell("INSERT INTO FILE (SPACE_ID, PATH) VALUES (1, 'remote.txt'); "
				+ "INSERT INTO VERSION (FILE_ID, NUMBER, GLOBALID, SIZE) SELECT ID, 1, '" + gid + "', 15 FROM FILE WHERE PATH = 'remote.txt'");
		// the transfer service, in the server's JVM, has registered the schemes
		MessageQueue.register("ftp", FTPMessageQueue.class);

		assertNull(P1DBAccess.getInstance().getBLOBFilePath("\\Docs\\remote.txt"));
		assertEquals("from the server", read(driver, "\\Docs\\remote.txt"));
		// After the read, the blob fetched from the FTP server has a local file recorded.
		assertNotNull(P1DBAccess.getInstance().getBLOBFilePath("\\Docs\\remote.txt"));
	}

	@Test
	void loggingDriverWithoutMarkerServesTheLocalFolder() throws Exception
	{
		// Given a plain local folder as LocalPath, the logging driver writes straight into that
		// folder, as the check on w.txt shows.
		P1LoggingDiskDriver logging = new P1LoggingDiskDriver();
		Files.createDirectories(dir.resolve("local"));
		TreeConnection local = new TreeConnection(logging.createContext(localPath(dir.resolve("local").toString())));
		NetworkFile file = logging.createFile(sess, local, new FileOpenParams("\\w.txt", 0, false, false));
		logging.writeFile(sess, local, file, "plain".getBytes(), 0, 5, 0);
		logging.closeFile(sess, local, file);
		assertEquals("plain", Files.readString(dir.resolve("local").resolve("w.txt")));
		SearchContext search = logging.startSearch(sess, local, "\\*", 0);
		assertTrue(search instanceof P1LoggingSearchContext);
		assertEquals("w.txt", search.nextFileName());
	}

	@Test
	void existingFileIsNotCreatedAgain() throws Exception
	{
		write(driver, "\\Docs\\e.txt", "e");
		write(driver, "\\Docs\\e2.txt", "e2");
		// Creating over an existing name is refused with FileExistsException.
		assertThrows(FileExistsException.class, () -> driver.createFile(sess, tree, new FileOpenParams("\\Docs\\e.txt", 0, false, false)));
		// Renaming onto an existing name is refused, and the source keeps its content.
		assertThrows(AccessDeniedException.class, () -> driver.renameFile(sess, tree, "\\Docs\\e2.txt", "\\Docs\\e.txt"));
		assertEquals("e2", read(driver, "\\Docs\\e2.txt"));
	}

	@Test
	void readOnlyPathsRefuseWrites() throws Exception
	{
		assertThrows(AccessDeniedException.class, () -> write(driver, "\\Docs\\ro\\new.txt", "x"));
		assertThrows(AccessDeniedException.class, () -> write(driver, "\\Docs\\ro\\seen.txt", "x"));
		assertThrows(AccessDeniedException.class, () -> driver.deleteFile(sess, tree, "\\Docs\\ro\\seen.txt"));
		// The root holds only spaces, so a file there is refused.
		assertThrows(AccessDeniedException.class, () -> write(driver, "\\top.txt", "x"));
		// A space folder itself can't be deleted.
		assertThrows(AccessDeniedException.class, () -> driver.deleteDirectory(sess, tree, "\\Docs"));
	}

	@Test
	void missingFileIsNotFound()
	{
		assertThrows(FileNotFoundException.class, () -> read(driver, "\\Docs\\missing.txt"));
		// An unknown space gives the same FileNotFoundException as a missing file in a known one.
		assertThrows(FileNotFoundException.class, () -> read(driver, "\\Nospace\\missing.txt"));
	}

	@Test
	void startedSearchIsValid() throws Exception
	{
		// The search context returned is the driver's P1SearchContext and reports itself valid.
		assertTrue(((P1SearchContext) driver.startSearch(sess, tree, "\\Docs\\*", 0x10)).isValidSearch());
	}
}
