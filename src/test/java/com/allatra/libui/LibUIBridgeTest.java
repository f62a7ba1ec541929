package com.allatra.libui;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.allatra.commons.CommonsTestSupport.RecordingEngine;
import com.allatra.libui.LibUITestSupport.Host;
import com.allatra.libui.bridge.LibUIBridge;
import com.allatra.libui.screen.ResourceNode;
import com.allatra.libui.views.text.EditContainerView;
import com.allatra.libui.views.text.PercentTextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.allatra.libui.LibUITestSupport.await;
import static com.allatra.libui.LibUITestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The libUIBridge calls other than executeCommands, as JavaScript makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibUIBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RecordingEngine engine;
    private LibUIBridge bridge;
    private Host host;

    @Before
    public void setUp() throws Exception {
        engine = LibUITestSupport.startLibUI();
        host = LibUITestSupport.startHost();
        bridge = new LibUIBridge();
    }

    private void showScreen() throws InterruptedException {
        bridge.executeCommands("{\"callback\":\"shown\",\"commands\":[{\"type\":\"showScreen\",\"screenId\":\"main\",\"screenData\":["
                + "{\"type\":\"text\",\"id\":\"title\",\"source\":{\"key\":\"hello\"}},"
                + "{\"type\":\"editText\",\"id\":\"name\",\"w\":\"80%\",\"h\":\"40px\"}]}]}");
        await(() -> engine.calls.contains("javascript:shown()"));
    }

    @Test
    public void getScreenConfigAnswersTheScreenSizeScaleAndDpi() throws Exception {
        bridge.getScreenConfig("{\"callback\":\"config\"}");

        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        String expected = String.format("javascript:config({\"width\":%s,\"height\":%s,\"scale\":%s,\"dpi\":%s,\"callback\":\"config\"})",
                metrics.widthPixels, metrics.heightPixels, metrics.density, metrics.densityDpi);
        await(() -> engine.calls.contains(expected));
    }

    @Test
    public void setupStatusBarColoursTheBarOfTheActivity() throws Exception {
        bridge.setupStatusBar("{\"color\":\"#112233\",\"isLight\":true,\"callback\":\"styled\"}");

        await(() -> engine.calls.contains("javascript:styled()"));
        assertEquals(Color.parseColor("#112233"), host.getWindow().getStatusBarColor());
        assertTrue((host.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void setupDefaultResourcesGivesNewScreensTheirTextsAndImages() throws Exception {
        File texts = folder.newFolder("texts");
        Files.write(new File(texts, "en.json").toPath(), "{\"hello\":\"Hello\"}".getBytes(StandardCharsets.UTF_8));
        File images = folder.newFolder("images");
        Files.write(new File(images, "star.png").toPath(), new byte[]{1});

        bridge.setupDefaultResources("{\"locale\":\"en\",\"localeDirectories\":[\"" + texts + "\"],"
                + "\"imageDirectories\":[\"" + images + "\"],\"statusBarPojo\":{\"color\":\"#00ff00\"},\"callback\":\"ready\"}");
        await(() -> engine.calls.contains("javascript:ready()"));
        ResourceNode global = LibUICore.getScreenManagerObserver().getValue().getResourceNode();
        assertEquals("en", global.textProvider.locale);
        assertEquals(new File(images, "star.png").getPath(), global.imageProvider.getResources().get("star"));

        // A screen with no texts of its own takes them, and shows its status bar.
        showScreen();
        assertEquals("Hello", ((PercentTextView) view("main", "title")).getText().toString());
        assertEquals(Color.GREEN, host.getWindow().getStatusBarColor());
    }

    @Test
    public void addTextResourcesKeepsTextsThatGetTextResourcesReturns() throws Exception {
        showScreen();

        bridge.addTextResources("{\"screenId\":\"main\",\"rawResources\":{\"bye\":\"Bye\"},\"callback\":\"added\"}");
        await(() -> engine.calls.contains("javascript:added()"));
        bridge.getTextResources("{\"callback\":\"texts\"}");
        await(() -> engine.calls.contains("javascript:texts({\"bye\":\"Bye\"})"));

        // An unknown screen gets an empty answer.
        bridge.getTextResources("{\"screenId\":\"other\",\"callback\":\"none\"}");
        await(() -> engine.calls.contains("javascript:none()"));
    }

    @Test
    public void showKeyboardFocusesTheFieldAndHideKeyboardHidesIt() throws Exception {
        showScreen();
        EditContainerView name = view("main", "name");
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);

        bridge.showKeyboard("{\"target\":\"name\",\"callback\":\"open\"}");
        await(() -> engine.calls.contains("javascript:open()"));
        assertTrue(name.getPercentEditText().hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        bridge.hideKeyboard("{\"callback\":\"closed\"}");
        await(() -> engine.calls.contains("javascript:closed()"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
