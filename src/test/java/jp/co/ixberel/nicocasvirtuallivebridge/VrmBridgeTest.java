/*
 * Drives the VRM hand-off under Robolectric. VrmRequestSender launches VrmFileWriter from a
 * running SchemeActivity, and the writer asks a host app, through a VIEW intent for result, where
 * to put the file. The host's answer decides whether the file's bytes are copied to the Uri it
 * returns. After each answer the test reads the sender's static result code, which is -1 while it
 * waits, 1 after a copy and 0 on any failure, and its isWating value, which is false once an
 * answer has come.
 */
package jp.co.ixberel.nicocasvirtuallivebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belbetia.plugin.SchemeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VrmBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Launches the writer from the Unity activity and returns it waiting for the host app. */
    private VrmFileWriter launch(String path) {
        // SchemeActivity is set up first so that the static launch has an activity to start the
        // writer from; the intent it started is then replayed to build the writer.
        Activity player = Robolectric.buildActivity(SchemeActivity.class).setup().get();
        VrmRequestSender.Companion.launch(path, true);
        Intent started = shadowOf(player).getNextStartedActivity();
        VrmFileWriter writer = Robolectric.buildActivity(VrmFileWriter.class, started).setup().get();
        assertEquals(-1, VrmRequestSender.Companion.getResultCode());
        return writer;
    }

    @Test
    public void fileLandsAtHostUri() throws Exception {
        // A fixed seed makes the 5000 random bytes the same on every run.
        byte[] vrm = new byte[5000];
        new Random(1).nextBytes(vrm);
        File source = folder.newFile("avatar.vrm");
        Files.write(source.toPath(), vrm);
        // The host app answers with a content Uri whose provider takes the bytes.
        Uri target = Uri.parse("content://host.app/vrm/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow content resolver hands this stream to whoever opens an output stream on
        // target, so the copied bytes collect in written.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(target, written);

        VrmFileWriter writer = launch(source.getPath());
        // The writer starts its host request for result, and Robolectric records that request
        // instead of running it, so the test can inspect it and answer it.
        ShadowActivity.IntentForResult request = shadowOf(writer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, request.intent.getAction());
        assertEquals("/app/write_vrm", request.intent.getData().getPath());
        // Answers the recorded request as the host app would, with RESULT_OK and the target Uri as
        // data.
        shadowOf(writer).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(target));

        // Byte-for-byte equality shows that the whole file was copied, not just a part of it.
        assertArrayEquals(vrm, written.toByteArray());
        assertEquals(1, VrmRequestSender.Companion.getResultCode());
        assertFalse(VrmRequestSender.Companion.getIsWating());
    }

    @Test
    public void cancelOrNoUriReportsFailure() throws Exception {
        VrmFileWriter writer = launch(folder.newFile("a.vrm").getPath());
        Intent request = shadowOf(writer).getNextStartedActivityForResult().intent;
        shadowOf(writer).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(0, VrmRequestSender.Companion.getResultCode());
        assertFalse(VrmRequestSender.Companion.getIsWating());

        writer = launch(folder.newFile("b.vrm").getPath());
        request = shadowOf(writer).getNextStartedActivityForResult().intent;
        // A RESULT_OK whose data Intent carries no Uri also counts as a failure.
        shadowOf(writer).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(0, VrmRequestSender.Companion.getResultCode());

        // A temp file that is gone by the time the host answers fails instead of crashing.
        writer = launch(new File(folder.getRoot(), "gone.vrm").getPath());
        request = shadowOf(writer).getNextStartedActivityForResult().intent;
        shadowOf(writer).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://host.app/vrm/2")));
        assertEquals(0, VrmRequestSender.Companion.getResultCode());
        assertFalse(VrmRequestSender.Companion.getIsWating());
    }
}
