package com.dalrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dalrino.android.model.JobStatus;
import com.dalrino.android.ui.MultiUploadActivity;
import com.dalrino.android.ui.SingleUploadActivity;
import com.dalrino.ocrstub.OcrServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

/** Jobs 17 and 18: the single and multi upload screens against the OCR service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private OcrServiceStub server;

	@Before
	public void setUp() throws Exception {
		server = OcrServiceTest.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("dalrino.ocr.url");
		System.clearProperty("dalrino.upload.url");
	}

	private static Intent singleUpload(File file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleUploadActivity.class);
		intent.putExtra("imageFileUri", Uri.fromFile(file));
		return intent;
	}

	/** Runs the main looper while the screen's threads work, until it finishes. */
	private static void untilFinishing(Activity activity) throws Exception {
		for (int i = 0; i < 1200 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void singleUploadSendsTheFileAndCompletesItsJob() throws Exception {
		File file = OcrServiceTest.drawWords(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan.png"),
				"Invoice paid today");

		SingleUploadActivity activity = Robolectric.buildActivity(SingleUploadActivity.class, singleUpload(file))
				.create().get();
		untilFinishing(activity);

		List<String> uploads = OcrServiceTest.requests(server, "ProcessFile.ashx");
		assertEquals(1, uploads.size());
		assertTrue(uploads.get(0), uploads.get(0).endsWith("&fileName=scan.png"));
		// The reply's job is completed at the service
		assertEquals(List.of("/CheckFileStatus.ashx?userName=user&password=PASSWORD_PLACEHOLDER&jobId="
				+ activity.uploadResult.getJobId()), OcrServiceTest.requests(server, "CheckFileStatus.ashx"));
		assertEquals(JobStatus.Finished, activity.uploadResult.getProcessStatus());
		assertEquals("Processing picture",
				((TextView) activity.findViewById(R.id.uploaderStatus)).getText().toString());
	}

	@Test
	public void failedUploadEndsTheScreen() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("dalrino.upload.url", "http://127.0.0.1:" + closedPort + "/");
		File file = OcrServiceTest.drawWords(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan.png"),
				"Invoice paid today");

		SingleUploadActivity activity = Robolectric.buildActivity(SingleUploadActivity.class, singleUpload(file))
				.create().get();
		untilFinishing(activity);

		assertFalse(activity.uploadResult.getStatus());
		assertEquals("", ((TextView) activity.findViewById(R.id.uploaderStatus)).getText().toString());
	}

	@Test
	public void missingPictureShowsPictureNotFound() {
		SingleUploadActivity activity = Robolectric.buildActivity(SingleUploadActivity.class,
				singleUpload(new File("/nonexistent/scan.png"))).create().get();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Picture not found...", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void multiUploadSendsEveryPendingFileInOneContainerAndCompletesIt() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "myImages");
		OcrServiceTest.drawWords(new File(folder, "a.png"), "Invoice paid today");
		OcrServiceTest.drawWords(new File(folder, "b.png"), "Second page here");

		MultiUploadActivity activity = Robolectric.buildActivity(MultiUploadActivity.class).create().get();
		untilFinishing(activity);

		List<String> uploads = OcrServiceTest.requests(server, "ProcessFile.ashx");
		String container = uploads.get(0).replaceAll(".*&(containerId=[0-9a-f-]{36}).*", "$1");
		assertEquals(List.of(
				"/ProcessFile.ashx?userName=user&password=PASSWORD_PLACEHOLDER&fileName=a.png&" + container + "&filesNumber=2",
				"/ProcessFile.ashx?userName=user&password=PASSWORD_PLACEHOLDER&fileName=b.png&" + container),
				uploads);
		// The container is completed: checked at the service, which has read both files
		assertEquals(List.of("/CheckFileStatus.ashx?userName=user&password=PASSWORD_PLACEHOLDER&" + container),
				OcrServiceTest.requests(server, "CheckFileStatus.ashx"));
	}
}
