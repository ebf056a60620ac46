/*
 * Runs RangedZipDownloader and ZipRebuilder against a MockWebServer that serves one small
 * in-memory archive, with or without Range support. Each test gets a fresh server and temporary
 * folder. A typical path lists the remote entries into a partial file, downloads chosen entries
 * into it, and then rebuilds a smaller archive or extracts files. The results are checked against
 * the archive's known names and contents.
 */
package com.tencent.ados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();

    /** Builds an archive of the given name and content pairs; a name ending in / is a folder. */
    static byte[] zip(String... namesAndContents) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Entries are written in argument order, so the central directory keeps that order; an
            // odd argument count throws on the missing content.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                // A folder's empty content writes nothing.
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Four entries in this order: a folder, a file inside it, then two top-level files. The tests
     * rely on this order and on the texts alpha, bravo and charlie.
     */
    static final byte[] ARCHIVE = zip("dir/", "", "dir/a.txt", "alpha", "b.txt", "bravo", "c.txt", "charlie");

    /** Serves ARCHIVE at /app.zip, honouring Range with 206; any other path is 404. */
    public static Dispatcher archiveDispatcher() {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/app.zip".equals(request.getPath())) return new MockResponse().setResponseCode(404);
                String range = request.getHeader("Range");
                // Without Range, the whole archive comes back with the default 200.
                if (range == null) return new MockResponse().setBody(new Buffer().write(ARCHIVE));
                // Expects the closed start-end form that ByteRange.toRangeHeader builds;
                // bytes=10-19 serves ARCHIVE[10, 20).
                String[] bounds = range.substring("bytes=".length()).split("-");
                int start = Integer.parseInt(bounds[0]);
                // The inclusive end becomes exclusive and is clamped, so a range running past the
                // archive returns only the bytes that exist.
                int end = Math.min(Integer.parseInt(bounds[1]) + 1, ARCHIVE.length);
                return new MockResponse().setResponseCode(206)
                        .setBody(new Buffer().write(Arrays.copyOfRange(ARCHIVE, start, end)));
            }
        };
    }

    @Before
    public void setUp() throws IOException {
        // The dispatcher is set before start, so the first request already sees it.
        server.setDispatcher(archiveDispatcher());
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private static List<String> namesOf(List<ZipEntryInfo> entries) {
        List<String> names = new ArrayList<>();
        for (ZipEntryInfo entry : entries) names.add(entry.getName());
        return names;
    }

    private static Map<String, String> read(File zip) throws IOException {
        Map<String, String> contents = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // A folder entry maps to an empty string; closing the ZipFile also closes the
                // entry streams.
                contents.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return contents;
    }

    @Test
    public void fetchesChosenEntriesOfARemoteArchiveAndRebuildsThem() throws IOException {
        String url = server.url("/app.zip").toString();
        // The download folder doesn't exist yet, so the job has to create it.
        File partial = new File(temp.getRoot(), "download/app.zip");
        List<ZipEntryInfo> entries = RangedZipDownloader.readEntries(url, partial);
        // Names come back in directory order, folder included.
        assertEquals(Arrays.asList("dir/", "dir/a.txt", "b.txt", "c.txt"), namesOf(entries));

        Set<String> wanted = new HashSet<>(Arrays.asList("dir/a.txt", "c.txt"));
        // Only dir/a.txt and c.txt are fetched into the partial file; b.txt's bytes are never
        // requested.
        assertTrue(RangedZipDownloader.downloadEntries(url, entries, partial, entry -> wanted.contains(entry.getName())));
        File rebuilt = new File(temp.getRoot(), "rebuilt.zip");
        // rebuilt.zip is built only from the wanted names, read out of the partial file.
        assertTrue(ZipRebuilder.rebuildZip(partial, wanted, rebuilt));

        Map<String, String> expected = new HashMap<>();
        expected.put("dir/a.txt", "alpha");
        expected.put("c.txt", "charlie");
        // Exactly the two wanted entries, so neither the folder nor b.txt was copied.
        assertEquals(expected, read(rebuilt));
    }

    @Test
    public void fetchingEveryEntryGivesBackTheArchive() throws IOException {
        File copy = temp.newFile();
        // With no entry list and a predicate that accepts everything, the result must match
        // ARCHIVE byte for byte.
        assertTrue(RangedZipDownloader.downloadEntries(server.url("/app.zip").toString(), null, copy, entry -> true));
        assertTrue(Arrays.equals(ARCHIVE, Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void aServerThatIgnoresRangesFailsTheJobs() {
        String url = server.url("/app.zip").toString();
        // Listed while the server still honours Range, so the later download gets a valid list.
        List<ZipEntryInfo> entries = RangedZipDownloader.readEntries(url, new File(temp.getRoot(), "listed.zip"));
        // From here on, every request, ranged or not, gets 200 and the whole archive.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(ARCHIVE));
            }
        });
        // A full-body answer to a ranged request fails both the listing and the download.
        assertNull(RangedZipDownloader.readEntries(url, new File(temp.getRoot(), "whole.zip")));
        assertFalse(RangedZipDownloader.downloadEntries(url, entries, new File(temp.getRoot(), "listed.zip"), entry -> true));
    }

    @Test
    public void aUrlThatServesNoArchiveListsNothing() {
        // A 404 gives null rather than an empty list.
        assertNull(RangedZipDownloader.readEntries(server.url("/missing.zip").toString(), new File(temp.getRoot(), "m.zip")));
    }

    @Test
    public void rebuildWithNamesTheArchiveLacksFails() throws IOException {
        File zip = temp.newFile();
        Files.write(zip.toPath(), ARCHIVE);
        // One wanted name that the archive lacks fails the whole rebuild.
        assertFalse(ZipRebuilder.rebuildZip(zip, Collections.singleton("nope.txt"), new File(temp.getRoot(), "out.zip")));
    }

    @Test
    public void extractsFilesAndFoldersAndOnlyNamedEntries() throws IOException {
        File zip = temp.newFile();
        Files.write(zip.toPath(), ARCHIVE);
        File out = temp.newFolder("out");
        // Folders become directories and files get their contents, nested paths included.
        assertTrue(ZipRebuilder.extractAll(zip, out));
        assertTrue(new File(out, "dir").isDirectory());
        assertEquals("alpha", new String(Files.readAllBytes(new File(out, "dir/a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("charlie", new String(Files.readAllBytes(new File(out, "c.txt").toPath()), StandardCharsets.UTF_8));

        File picked = temp.newFolder("picked");
        Map<String, File> targets = new HashMap<>();
        targets.put("b.txt", new File(picked, "x/b.copy"));
        // Only b.txt is written, to its mapped path under a missing x folder that gets created.
        assertTrue(ZipRebuilder.extractEntries(zip, targets));
        // picked holds just x, so no other entry was extracted beside it.
        assertEquals(Collections.singletonList("x"), Arrays.asList(picked.list()));
        assertEquals("bravo", new String(Files.readAllBytes(new File(picked, "x/b.copy").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void extractRefusesAnEntryOutsideTheFolder() throws IOException {
        File zip = temp.newFile();
        // The entry's name climbs one level out of the target folder.
        Files.write(zip.toPath(), zip("../evil.txt", "boom"));
        File out = temp.newFolder("inside");
        assertFalse(ZipRebuilder.extractAll(zip, out));
        // Nothing was written beside the target folder.
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
    }
}
