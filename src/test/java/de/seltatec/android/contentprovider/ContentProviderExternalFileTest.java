/*
 * Robolectric tests of the content provider that hands out files from the app's books path. It is
 * reached through a URI made of contentUri followed by a file's absolute path. The first test
 * checks that such a URI gives back the file's bytes and a MIME type. It also checks that a
 * descriptor requested for writing cannot write, and that a missing file raises
 * FileNotFoundException. The second test calls the static extension-to-MIME lookup directly, with
 * no provider instance needed.
 */
package de.seltatec.android.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;

import de.seltatec.android.SeltatecAndroidApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderExternalFileTest
{
    @Test
    public void servesABookFileReadOnlyAndNamesItsType() throws Exception
    {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        // the system creates the manifest's provider at process start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(ContentProviderExternalFile.class);
        File file = new File(app.booksPath, "kh-2024-01.pdf");
        FileUtils.writeStringToFile(file, "%PDF-1.4 Buch", StandardCharsets.UTF_8);
        Uri uri = Uri.parse(ContentProviderExternalFile.contentUri + file.getAbsolutePath());
        // The absolute path already starts with a slash, so the built URI has two slashes after
        // the package authority, and the expected string reproduces exactly that concatenation.
        assertEquals("content://" + app.getPackageName() + "/" + file.getAbsolutePath(), uri.toString());

        ContentResolver resolver = app.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri))
        {
            assertEquals("%PDF-1.4 Buch", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        // The type comes from the file's extension, so a .pdf path must report application/pdf
        // even though the content is only a short text.
        assertEquals("application/pdf", resolver.getType(uri));

        // opened read-only whatever mode is asked
        try (FileOutputStream out = new FileOutputStream(resolver.openFileDescriptor(uri, "w").getFileDescriptor()))
        {
            // The descriptor is wrapped in an output stream only to prove that writing through it
            // raises an IOException.
            assertThrows(java.io.IOException.class, () -> out.write(1));
        }
        // A descriptor opened with "w" would normally truncate the file, so reading back the
        // unchanged text shows the file was not opened for writing.
        assertEquals("%PDF-1.4 Buch", FileUtils.readFileToString(file, StandardCharsets.UTF_8));

        // Appending a suffix to the path names a file that does not exist, and opening it must
        // fail instead of returning an empty stream.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(ContentProviderExternalFile.contentUri + file.getAbsolutePath() + ".fehlt")));
    }

    @Test
    public void mimeTypesComeFromTheExtensionWithTheOverrides()
    {
        // The upper-case "3GA" still maps, so the extension is matched without regard to case. The
        // argument may be a full path, whose directories are ignored.
        assertEquals("audio/3gpp", ContentProviderExternalFile.getMimeType("/books/aufnahme.3GA"));
        assertEquals("text/javascript", ContentProviderExternalFile.getMimeType("/books/kh/reader.js"));
        assertEquals("application/epub+zip", ContentProviderExternalFile.getMimeType("/books/kh-2024-01.epub"));
        // A bare "png" with no dot or slash is also resolved, so the whole string is treated as
        // the extension when there is no separator.
        assertEquals("image/png", ContentProviderExternalFile.getMimeType("png"));
    }
}
