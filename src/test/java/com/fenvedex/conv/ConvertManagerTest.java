/*
 * Builds small old-format databases in a temporary folder with OldFileWriter, runs the converter
 * on them and checks three outputs: the new file's text, the captured standard output and the log
 * file next to the new file. schema() declares three classes and stores the version type ids of
 * Person and Address in fields. addPerson and addAddress need those ids to write typed references
 * and inline values, so schema() must run before either. write() always uses the same file name,
 * so each call in a test replaces the previous file. convert() swaps System.out for a buffer
 * during the run and restores it even when conversion throws.
 */
package com.fenvedex.conv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.store.OldFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the converter, run through ConvertManager on old-format files that OldFileWriter
 * makes; the new file's text and the log are read back.
 */
public class ConvertManagerTest {

    /** System type ids (OldTypeIds) in type-id-and-dimension form. */
    static final int INTEGER = 5 << 4, STRING = 10 << 4, LOCALE = 11 << 4, DATE = 12 << 4,
            SQL_DATE = 13 << 4, TIME = 14 << 4, TIMESTAMP = 15 << 4, BIG_INTEGER = 16 << 4,
            BIG_DECIMAL = 17 << 4, INT_ARRAY = 22 << 4 | 1, INT_ARRAY_2 = 22 << 4 | 2,
            ARRAY_LIST = 27 << 4, HASH_MAP = 32 << 4;

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so files from one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Version type id returned by addVersion, which writeRef and writeInline take as the type of a
     * reference or inline value; set by schema().
     */
    int m_person;
    int m_address;
    /**
     * Whatever the converter printed during the last convert call; j7 and j8 read the
     * broken-reference summary and the success message from it.
     */
    String m_stdout;

    /** Base (abstract), Person extends Base (entity: it has objects), Address (embeddable). */
    OldFileWriter schema() {
        OldFileWriter writer = new OldFileWriter();
        writer.addClass("demo.Base", null, 0, false);
        writer.addClass("demo.Person", "demo.Base", 2, false);
        writer.addClass("demo.Address", null, 0, false);
        writer.addVersion("demo.Base", true, new String[0], "id:int");
        // The second array shows up in j3's expected text as indexes=name,id*.
        m_person = writer.addVersion("demo.Person", false, new String[] {"name", "id*"},
                "name:java.lang.String", "friend:demo.Person", "address:demo.Address");
        m_address = writer.addVersion("demo.Address", false, new String[0],
                "city:java.lang.String", "zip:java.lang.Object");
        return writer;
    }

    /** A person whose friend is a bare object id (extended form) and address a typed reference. */
    void addPerson(OldFileWriter writer, long oid, String name, long friend, long address) {
        OldBuffer fields = new OldBuffer(32);
        // The inherited id field is written before Person's own fields, matching the printed order
        // {id=..., name=..., ...}. The cast keeps only the low 32 bits, so for the id 4294967301
        // in j8 the stored field is 5.
        fields.writeCompressedInt((int) oid);
        fields.writeString(name);
        if (friend == 0) {
            // A zero id means no reference: a single 0 byte, the null header that
            // analyzeFieldHeader consumes.
            fields.writeByte(0);
        } else {
            OldFileWriter.writeObjectId(fields, friend);
        }
        if (address == 0) {
            fields.writeByte(0);
        } else {
            OldFileWriter.writeRef(fields, m_address, address);
        }
        writer.addObject(oid, m_person, fields, false, true);
    }

    /** An address in plain form (it is also read as an embedded copy). */
    void addAddress(OldFileWriter writer, long oid, String city, int zip, boolean mapped) {
        OldBuffer fields = new OldBuffer(32);
        fields.writeString(city);
        // zip is declared as java.lang.Object, so its value needs an inline Integer header before
        // the compressed int.
        OldFileWriter.writeInline(fields, INTEGER);
        fields.writeCompressedInt(zip);
        // Only object 4 in j4 is added with mapped false, and it then appears in the log as
        // unexpected instead of in the text.
        writer.addObject(oid, m_address, fields, false, mapped);
    }

    File write(OldFileWriter writer) throws IOException {
        File file = new File(m_folder.getRoot(), "old.odb");
        // The name is fixed, so several writes in one test overwrite the same file, which the
        // refusal cases rely on.
        writer.write(file);
        return file;
    }

    /** Converts the file and returns the new file's text; stdout is kept in m_stdout. */
    String convert(File file, String... extra) throws IOException {
        File newFile = new File(m_folder.getRoot(), "new.odb");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            String[] args = {file.getPath(), newFile.getPath()};
            // Only the first extra argument is passed on. It goes through main, the command-line
            // entry, while the plain case calls run directly; j8 uses this path with "verify".
            if (extra.length > 0) {
                ConvertManager.main(new String[] {args[0], args[1], extra[0]});
            } else {
                new ConvertManager().run(args);
            }
        } finally {
            System.setOut(stdout);
        }
        // Decoded as UTF-8 to match the encoding given to the PrintStream above.
        m_stdout = out.toString("UTF-8");
        return read(newFile);
    }

    String log() throws IOException {
        // The converter writes its log next to the new file, with ".log" added to its name.
        return read(new File(m_folder.getRoot(), "new.odb.log"));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void j1WrongArgumentsPrintUsageAndExit1() throws Exception {
        // Each case is a wrong command line: too few arguments, too many, and a third argument
        // other than "verify".
        String[][] cases = {{"a.odb"}, {"a.odb", "b.odb", "verify", "x"}, {"a.odb", "b.odb", "check"}};
        for (String[] args : cases) {
            // A separate JVM runs the Converter class so that its exit status can be checked
            // through waitFor.
            ProcessBuilder builder = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "com.fenvedex.Converter");
            builder.command().addAll(java.util.Arrays.asList(args));
            Process process = builder.start();
            // Reading stderr to its end before waitFor drains the pipe, so the child cannot stall
            // on a full buffer.
            String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, process.waitFor());
            assertTrue(stderr, stderr.contains("Usage: java -jar Converter.jar <old-db-file> <new-db-file>"));
        }
    }

    @Test
    public void j2PendingRecoveryPageIsWrittenBackBeforeReading() throws Exception {
        OldFileWriter writer = schema();
        addPerson(writer, 1, "Ann", 0, 0);
        File file = write(writer);
        int pageId = 7; // the first data page after the class versions
        try (RandomAccessFile db = new RandomAccessFile(file, "rw")) {
            db.seek(pageId * OldFileWriter.PAGE_SIZE);
            // Zeroing the page on disk leaves the recovery copy as the only place Ann's object
            // survives, so finding her in the output shows the page was written back before
            // reading.
            db.write(new byte[OldFileWriter.PAGE_SIZE]);
        }
        OldFileWriter.writeRecovery(file, pageId, writer.getPage(pageId));

        assertTrue(convert(file).contains("object 1 demo.Person {id=1, name=\"Ann\", friend=null, address=null}"));
        File recoveryFile = new File(file.getParentFile(), ".$old.odb$");
        // After conversion the recovery file must be closed, and its first int must read 0.
        assertFalse(isOpen(recoveryFile));
        try (RandomAccessFile recovery = new RandomAccessFile(recoveryFile, "r")) {
            assertEquals(0, recovery.readInt());
        }
    }

    @Test
    public void j2RefusesMissingFileBadSignatureBadPageSizeAndBadVersion() throws Exception {
        assertRefused(new File(m_folder.getRoot(), "missing.odb"), "Database is not found", "");
        // A missing database must be refused without leaving a recovery file behind.
        assertFalse(new File(m_folder.getRoot(), ".$missing.odb$").exists());

        String signature = OldFileWriter.SIGNATURE;
        OldFileWriter writer = schema();
        // Replacing the first ten characters of the signature gives the bad-format error; keeping
        // them and changing the rest to "  2.00" gives the version error.
        writer.setSignature("XXXXXXXXXX" + signature.substring(10));
        assertRefused(write(writer), "Bad ", " file format");

        writer.setSignature(signature.substring(0, 10) + "  2.00");
        assertRefused(write(writer), "Invalid ", " file version");

        writer.setSignature(signature);
        File file = write(writer);
        try (RandomAccessFile db = new RandomAccessFile(file, "rw")) {
            // Four bytes at a fixed header offset are set to -1; the test name ties this case to
            // the page size, and the message expected is "Bad format for ... file".
            db.seek(44);
            db.writeInt(-1);
        }
        assertRefused(file, "Bad format for ", " file");

        file = write(writer);
        try (RandomAccessFile db = new RandomAccessFile(file, "rw")) {
            db.seek(OldFileWriter.PAGE_SIZE); // page 1, the class manager, becomes a data page
            db.write(8);
        }
        // Empty start and end accept any message, so only the refusal and the closing of both
        // files are checked.
        assertRefused(file, "", "");
    }

    /** The code's message, by its start and end (the product's name stands between); both files are closed. */
    void assertRefused(File file, String start, String end) throws IOException {
        try {
            convert(file);
            fail("converted " + file);
        } catch (RuntimeException e) {
            // Passing the message as the assertion text shows the real wording when the check
            // fails.
            assertTrue(e.getMessage(), e.getMessage().startsWith(start) && e.getMessage().endsWith(end));
        }
        assertFalse(isOpen(file));
        // The recovery file's name is the database name wrapped in ".$" and "$" in the same
        // folder, for example ".$old.odb$".
        assertFalse(isOpen(new File(file.getParentFile(), ".$" + file.getName() + "$")));
    }

    /** Whether this process holds the file open (read from /proc/self/fd). */
    static boolean isOpen(File file) throws IOException {
        // The canonical path resolves links and relative parts so it can equal the targets read
        // from the descriptor links; the listing relies on /proc, as on Linux.
        Path path = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    // A descriptor may close between the listing and this read; the resulting
                    // IOException counts as no match.
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void j3ClassesBecomeTypesSuperClassesFirst() throws Exception {
        OldFileWriter writer = schema();
        writer.addClass("demo.Indexed", null, 0, true);
        // In the expected text the Date and int[] fields print as java.lang.Object, while Integer,
        // ArrayList and HashMap keep their declared types.
        writer.addVersion("demo.Indexed", false, new String[0], "n:int", "w:java.lang.Integer",
                "d:java.util.Date", "a:[I", "l:java.util.ArrayList", "m:java.util.HashMap");
        String text = convert(write(writer));

        assertTrue(text.contains(" demo.Base super=- entity abstract fields=id:int indexes=\n"));
        assertTrue(text.contains(" demo.Person super=demo.Base entity fields=name:java.lang.String,"
                + "friend:demo.Person,address:demo.Address indexes=name,id*\n"));
        assertTrue(text.contains(" demo.Address super=- embeddable fields=city:java.lang.String,"
                + "zip:java.lang.Object indexes=\n"));
        assertTrue(text.contains(" demo.Indexed super=- entity fields=n:int,w:java.lang.Integer,"
                + "d:java.lang.Object,a:java.lang.Object,l:java.util.ArrayList,m:java.util.HashMap indexes=\n"));
        // Base must be declared before Person, the class that extends it.
        assertTrue(text.indexOf("demo.Base super") < text.indexOf("demo.Person super"));
    }

    @Test
    public void j4ObjectsOfEveryFieldKind() throws Exception {
        OldFileWriter writer = schema();
        writer.addClass("demo.All", null, 1, false);
        int all = writer.addVersion("demo.All", false, new String[0], "b:boolean", "y:byte", "c:char",
                "s:short", "i:int", "cache:int:transient", "l:long", "f:float", "d:double", "str:java.lang.String",
                "wrapped:java.lang.Object", "date:java.util.Date", "sqlDate:java.sql.Date",
                "time:java.sql.Time", "ts:java.sql.Timestamp", "big:java.math.BigInteger",
                "dec:java.math.BigDecimal", "locale:java.util.Locale", "ints:[I", "matrix:[[I",
                "strs:[Ljava.lang.String;", "list:java.util.ArrayList", "map:java.util.HashMap",
                "friend:demo.Person", "address:demo.Address", "nothing:java.lang.Object");
        // Values follow the declared fields in order, and the transient field cache gets no bytes.
        // Primitive fields and the String field are written bare; every other field starts with an
        // element header.
        OldBuffer f = new OldBuffer(256);
        f.writeBoolean(true);
        f.writeByte(-5);
        f.writeChar('x');
        f.writeShort(300);
        f.writeCompressedInt(-70000);
        f.writeCompressedLong(5000000000L);
        f.writeFloat(1.5f);
        f.writeDouble(-2.25);
        f.writeString("h\u00e9llo \u2603");
        inline(f, INTEGER).writeCompressedInt(42);
        inline(f, DATE).writeCompressedLong(86400000L);
        inline(f, SQL_DATE).writeCompressedLong(0);
        inline(f, TIME).writeCompressedLong(3600000L);
        // The timestamp's millis are followed by a compressed 5, which prints as nanos=5.
        inline(f, TIMESTAMP).writeCompressedLong(1000);
        f.writeCompressedUInt(5);
        byte[] big = new java.math.BigInteger("-123456789012345678901234567890").toByteArray();
        inline(f, BIG_INTEGER).writeCompressedUInt(big.length);
        f.writeByteArray(big, 0, big.length);
        // A two-byte unscaled value, 12345 as a big-endian short, with a scale of 2 gives 123.45.
        inline(f, BIG_DECIMAL).writeCompressedUInt(2);
        f.writeShort(12345);
        f.writeCompressedInt(2);
        // Language, country and an empty variant print as fr_CA.
        inline(f, LOCALE).writeString("fr");
        f.writeString("CA");
        f.writeString("");
        inline(f, INT_ARRAY).writeCompressedUInt(3);
        f.writeCompressedInt(1);
        f.writeCompressedInt(-2);
        f.writeCompressedInt(3);
        // The two-dimensional array holds two inline one-dimensional arrays, [1, 2] and [3].
        inline(f, INT_ARRAY_2).writeCompressedUInt(2);
        inline(f, INT_ARRAY).writeCompressedUInt(2);
        f.writeCompressedInt(1);
        f.writeCompressedInt(2);
        inline(f, INT_ARRAY).writeCompressedUInt(1);
        f.writeCompressedInt(3);
        // STRING | 1 is a one-dimensional String array; its second element is the 0 byte written
        // below, printed as null.
        inline(f, STRING | 1).writeCompressedUInt(2);
        inline(f, STRING).writeString("a");
        f.writeByte(0);
        inline(f, ARRAY_LIST).writeCompressedUInt(2);
        inline(f, INTEGER).writeCompressedInt(7);
        // A typed reference inside the list prints as ref demo.Person#2.
        OldFileWriter.writeRef(f, m_person, 2);
        inline(f, HASH_MAP).writeCompressedUInt(1);
        inline(f, STRING).writeString("k");
        inline(f, INTEGER).writeCompressedInt(9);
        // friend uses the bare-id form. address is a typed reference to an Address and prints as
        // an embedded copy of object 3. The final 0 is the null field nothing.
        OldFileWriter.writeObjectId(f, 2);
        OldFileWriter.writeRef(f, m_address, 3);
        f.writeByte(0);
        writer.addObject(1, all, f, false, true);
        // A name long enough for a multi page with a continuation page
        StringBuilder name = new StringBuilder();
        while (name.length() < 1500) {
            name.append("n");
        }
        OldBuffer person = new OldBuffer(1600);
        person.writeCompressedInt(2);
        person.writeString(name.toString());
        person.writeByte(0);
        person.writeByte(0);
        writer.addObject(2, m_person, person, true, true);
        addAddress(writer, 3, "Paris", 75001, true);
        writer.addRoot("all", 1);
        // Written before object 4 is added, so this file lacks the unmapped address.
        writer.write(new File("target/sample.odb")); // the README's example
        // With mapped false the converter logs the object as unexpected and leaves it out of the
        // text.
        addAddress(writer, 4, "Lost", 0, false);
        String text = convert(write(writer));

        assertTrue(text, text.contains("object 1 demo.All {b=true, y=-5, c='x', s=300, i=-70000, "
                + "l=5000000000, f=1.5, d=-2.25, str=\"h\u00e9llo \u2603\", wrapped=42, "
                + "date=java.util.Date(86400000), sqlDate=java.sql.Date(0), time=java.sql.Time(3600000), "
                + "ts=java.sql.Timestamp(1000;nanos=5), big=-123456789012345678901234567890, dec=123.45, "
                + "locale=java.util.Locale(fr_CA), ints=int[1, -2, 3], matrix=int[][][int[1, 2], int[3]], "
                + "strs=java.lang.String[][\"a\", null], list=java.util.ArrayList[7, ref demo.Person#2], "
                + "map=java.util.HashMap{\"k\"=9}, friend=ref demo.Person#2, "
                + "address=demo.Address{city=\"Paris\", zip=75001}, nothing=null}\n"));
        assertTrue(text.contains("object 2 demo.Person {id=2, name=\"" + name + "\", friend=null, address=null}"));
        assertTrue(text.contains("object 3 demo.Address {city=\"Paris\", zip=75001}"));
        assertFalse(text.contains("object 4 "));
        assertTrue(log().contains("Unexpected object demo.Address#4\n"));
    }

    static OldBuffer inline(OldBuffer buffer, int type) {
        // Returns the buffer so the value can follow in the same expression.
        OldFileWriter.writeInline(buffer, type);
        return buffer;
    }

    @Test
    public void j5ObjectsOfOlderVersionsTakeTheLastLayout() throws Exception {
        OldFileWriter writer = schema();
        writer.addClass("demo.Item", null, 0, false);
        writer.addClass("demo.Holder", null, 1, false);
        // The older version keeps its id for the stored object and the holder's reference; the
        // expected output shows the following version's layout.
        int item1 = writer.addVersion("demo.Item", false, new String[0], "count:int",
                "removed:java.lang.String", "dropped:java.util.ArrayList", "ratio:float", "owner:demo.Person");
        writer.addVersion("demo.Item", false, new String[0], "count:long", "owner:demo.Person",
                "cache:int:transient", "ratio:double", "added:int", "note:java.lang.String");
        int holder = writer.addVersion("demo.Holder", false, new String[0], "item:demo.Item");
        addPerson(writer, 1, "Ann", 0, 0);
        OldBuffer item = new OldBuffer(32);
        // count is an int here and a long in the last version, so the number is converted and -7
        // stays -7; ratio goes from float to double the same way.
        item.writeCompressedInt(-7);
        // removed and dropped have no field of the same name in the last version, so upgrade skips
        // their bytes.
        item.writeString("gone");
        // A dropped list with an inline user value, skipped by its jump codes
        inline(item, ARRAY_LIST).writeCompressedUInt(2);
        inline(item, INTEGER).writeCompressedInt(1);
        inline(item, m_address).writeString("Rome");
        inline(item, INTEGER).writeCompressedInt(5);
        item.writeFloat(0.5f);
        OldFileWriter.writeRef(item, m_person, 1);
        // added and note are new, so they get zero-byte defaults, printed as 0 and null.
        writer.addObject(5, item1, item, false, true);
        OldBuffer fields = new OldBuffer(8);
        OldFileWriter.writeRef(fields, item1, 5);
        // The holder refers to the item by a typed reference of the old version, and the item
        // printed inside it is upgraded too.
        writer.addObject(6, holder, fields, false, true);
        String text = convert(write(writer));

        String upgraded = "{count=-7, owner=ref demo.Person#1, ratio=0.5, added=0, note=null}";
        assertTrue(text, text.contains("object 5 demo.Item " + upgraded + "\n"));
        assertTrue(text.contains("object 6 demo.Holder {item=demo.Item" + upgraded + "}\n"));
        // The transient cache field is listed among the type's fields although it holds no stored
        // bytes.
        assertTrue(text.contains(" demo.Item super=- embeddable fields=count:long,owner:demo.Person,"
                + "cache:int,ratio:double,added:int,note:java.lang.String indexes=\n"));
    }

    @Test
    public void j6NamedRootsBecomeReferencesByName() throws Exception {
        OldFileWriter writer = schema();
        addPerson(writer, 1, "Ann", 0, 0);
        addPerson(writer, 2, "Bob", 1, 0);
        writer.addRoot("main", 2);
        // Roots are added main first; only the presence of each line is checked, not their order.
        writer.addRoot("first", 1);
        String text = convert(write(writer));

        assertTrue(text.contains("root first = ref demo.Person#1\n"));
        assertTrue(text.contains("root main = ref demo.Person#2\n"));
    }

    @Test
    public void j7BrokenReferencesAreNullCountedAndLogged() throws Exception {
        OldFileWriter writer = schema();
        // None of the ids 77, 78 or 79 is stored, so each of these references is broken.
        addPerson(writer, 1, "Ann", 77, 78);
        addPerson(writer, 2, "Bob", 0, 79);
        String text = convert(write(writer));

        assertTrue(text.contains("object 1 demo.Person {id=1, name=\"Ann\", friend=null, address=null}"));
        assertTrue(m_stdout.contains("Broken references have been found:\n"));
        assertTrue(m_stdout.contains("  Type demo.Person, field \"friend\" -> 1 broken reference\n"));
        // Counts are per type and field: address is broken twice across both persons and friend
        // once, and the plural follows the count.
        assertTrue(m_stdout.contains("  Type demo.Person, field \"address\" -> 2 broken references\n"));
        String log = log();
        // Each log line gives field@Type#oid of the referring object and the missing target id.
        assertTrue(log.contains("Broken ref: friend@demo.Person#1 -> 77\n"));
        assertTrue(log.contains("Broken ref: address@demo.Person#1 -> 78\n"));
        assertTrue(log.contains("Broken ref: address@demo.Person#2 -> 79\n"));
    }

    @Test
    public void j8LargestObjectIdGoesIntoTheHeader() throws Exception {
        OldFileWriter writer = schema();
        addPerson(writer, 3, "Ann", 0, 0);
        // 4294967301 is 1 << 32 plus 5, so its low half is 5 and its high half 1, the two values
        // the header line expects.
        addPerson(writer, 4294967301L, "Bob", 0, 0);
        // The third argument "verify" takes the main path in convert.
        String text = convert(write(writer), "verify");

        assertTrue(text.contains("header 22=5 23=1\n"));
        assertTrue(m_stdout.contains("File has been converted successfully"));
        // Without broken references no summary is printed.
        assertFalse(m_stdout.contains("Broken"));
    }
}
