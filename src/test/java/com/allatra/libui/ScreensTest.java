package com.allatra.libui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.allatra.commons.CommonsTestSupport.RecordingEngine;
import com.allatra.libui.LibUITestSupport.Host;
import com.allatra.libui.animation.AnimatorFinishListener;
import com.allatra.libui.bridge.LibUIBridge;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.framelayout.PercentFrameLayout;
import com.allatra.libui.views.checkbox.TextCheckBox;
import com.allatra.libui.views.image.ImageContainerView;
import com.allatra.libui.views.linearlayout.BorderedLinearLayout;
import com.allatra.libui.views.loader.GlobalLoader;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsFactory;
import com.allatra.libui.views.lottie.LottieView;
import com.allatra.libui.views.text.EditContainerView;
import com.allatra.libui.views.text.PercentEditText;
import com.allatra.libui.views.text.PercentTextView;
import com.allatra.libui.views.video.ExoView;
import com.allatra.libui.views.view.DimensionUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.allatra.libui.LibUITestSupport.await;
import static com.allatra.libui.LibUITestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Screens built from the commands JavaScript sends to libUIBridge.executeCommands.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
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

    private static final String SCREEN = "{\"type\":\"showScreen\",\"screenId\":\"main\",\"screenData\":["
            + "{\"type\":\"editText\",\"id\":\"name\",\"w\":\"80%\",\"h\":\"40px\",\"placeholder\":{\"text\":\"Name\"}},"
            + "{\"type\":\"editText\",\"id\":\"phone\",\"mask\":{\"pattern\":\"+7 (###) ###\"}}]}";

    private void execute(String commands) throws InterruptedException {
        int before = engine.calls.size();
        bridge.executeCommands("{\"callback\":\"done\",\"commands\":[" + commands + "]}");
        await(() -> engine.calls.subList(before, engine.calls.size()).contains("javascript:done()"));
    }

    @Test
    public void showScreenBuildsItsViewsWithTextsAndSizes() throws Exception {
        File png = folder.newFile("pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        execute("{\"type\":\"showScreen\",\"screenId\":\"main\",\"rootColor\":\"#0000ff\",\"localesData\":{\"hello\":\"Hello\"},"
                + "\"imageData\":{\"pic\":\"" + png.getPath() + "\"},\"screenData\":["
                + "{\"type\":\"linear\",\"id\":\"column\",\"w\":\"100%\",\"h\":\"50%\",\"orientation\":\"vertical\",\"childViews\":["
                + "  {\"type\":\"text\",\"id\":\"title\",\"w\":\"100%\",\"h\":\"40px\",\"source\":{\"key\":\"hello\"},"
                + "   \"params\":{\"color\":\"#00ff00\",\"size\":\"20px\",\"alignment\":\"left\"}},"
                + "  {\"type\":\"editText\",\"id\":\"name\",\"w\":\"80%\",\"h\":\"40px\",\"placeholder\":{\"text\":\"Name\"}}]},"
                + "{\"type\":\"view\",\"id\":\"box\",\"w\":\"50%\",\"h\":\"100px\",\"y\":\"50%\",\"bgColor\":\"#ff0000\",\"childViews\":["
                + "  {\"type\":\"image\",\"id\":\"pic\",\"w\":\"100%\",\"h\":\"100%\",\"source\":{\"fileName\":\"pic\"}},"
                + "  {\"type\":\"lottie\",\"id\":\"anim\",\"w\":\"byAspect\",\"h\":\"40px\",\"aspectRatio\":{\"ratio\":1.5},\"loop\":true}]},"
                + "{\"type\":\"video\",\"id\":\"clip\",\"w\":\"10%\",\"h\":\"10%\"},"
                + "{\"type\":\"textCheckBox\",\"id\":\"agree\",\"source\":{\"text\":\"Agree\"},\"isChecked\":true}]}");

        BorderedLinearLayout column = view("main", "column");
        PercentTextView title = view("main", "title");
        EditContainerView name = view("main", "name");
        ImageContainerView pic = view("main", "pic");
        LottieView anim = view("main", "anim");
        View root = view("main", "root");
        await(() -> title.getWidth() > 0 && pic.getResourceImageView().getDrawable() != null);

        assertEquals(root.getWidth(), column.getWidth());
        assertEquals(root.getHeight() / 2, column.getHeight());
        assertEquals("Hello", title.getText().toString());
        assertEquals(40, title.getHeight());
        assertEquals(20f, title.getTextSize(), 0f);
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        assertEquals(Gravity.LEFT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Math.round(root.getWidth() * 0.8f), name.getWidth());
        assertEquals("Name", name.getPercentEditText().getHint().toString());
        View box = view("main", "box");
        assertEquals(root.getWidth() / 2, box.getWidth());
        assertEquals(root.getHeight() / 2, box.getTop());
        assertEquals(box, pic.getParent());
        assertEquals(60, anim.getWidth());
        // The 40x20 image fits the 160x100 box: 160x80, centred.
        View image = pic.getResourceImageView();
        await(() -> image.getWidth() == box.getWidth());
        assertEquals(box.getWidth() / 2, image.getHeight());
        assertEquals((box.getHeight() - image.getHeight()) / 2, image.getTop());
        assertTrue(view("main", "clip") instanceof ExoView);
        assertTrue(((TextCheckBox) view("main", "agree")).isChecked());
        assertEquals(Color.BLUE, ((ColorDrawable) root.getBackground()).getColor());

        // add builds into the named parent, or into the root when none is named.
        execute("{\"type\":\"add\",\"parentId\":\"box\",\"data\":{\"type\":\"text\",\"id\":\"more\",\"source\":{\"text\":\"More\"}}},"
                + "{\"type\":\"add\",\"data\":{\"type\":\"view\",\"id\":\"top\"}}");
        PercentTextView more = view("main", "more");
        assertEquals(box, more.getParent());
        assertEquals("More", more.getText().toString());
        assertEquals(root, view("main", "top").getParent());
    }
    @Test
    public void getCurrentTextAndClearTextWorkOnAnEditField() throws Exception {
        execute(SCREEN);
        EditContainerView name = view("main", "name");
        name.setText("Bob");

        // The result goes to the command's own callback once; the batch callback follows.
        execute("{\"type\":\"getCurrentText\",\"editTextId\":\"name\",\"resultCallback\":\"gotText\"}");
        assertEquals(1, engine.calls.stream().filter(c -> c.startsWith("javascript:gotText(")).count());
        assertTrue(engine.calls.contains("javascript:gotText({\"text\":\"Bob\"})"));

        // An empty field answers with its hint.
        execute("{\"type\":\"clearText\",\"target\":\"name\"},"
                + "{\"type\":\"getCurrentText\",\"editTextId\":\"name\",\"resultCallback\":\"gotText\"}");
        assertEquals("", name.getPercentEditText().getText().toString());
        assertTrue(engine.calls.contains("javascript:gotText({\"text\":\"Name\"})"));
        assertFalse(engine.calls.contains("javascript:gotText()"));

        // A masked field lays the typed digits into its pattern.
        EditContainerView phone = view("main", "phone");
        assertEquals("+7 (___) ___", phone.getPercentEditText().getHint().toString());
        phone.setText("9123");
        assertEquals("+7 (912) 3", phone.getPercentEditText().getText().toString());
        // A digit typed after them is reported as the key pressed.
        List<String> keys = new ArrayList<>();
        phone.getPercentEditText().setOnKeyPressed(keys::add);
        phone.getPercentEditText().append("4");
        assertEquals(Arrays.asList("4"), keys);
    }

    @Test
    public void commandsOfUnknownTypeAreSkippedAndTheBatchStillCallsBack() throws Exception {
        execute("{\"type\":\"noSuchCommand\"}");
        // With no screen, a command for a screen is skipped too.
        execute("{\"type\":\"clearText\",\"target\":\"name\"}");
        execute(SCREEN + ",{\"type\":\"noSuchCommand\"},{\"type\":\"clearText\",\"target\":\"name\",\"resultCallback\":\"cleared\"}");
        assertTrue(engine.calls.contains("javascript:cleared()"));
    }

    @Test
    public void aScreenThatFailsToLoadDoesNotStopTheCommandsAfterIt() throws Exception {
        execute("{\"type\":\"showScreen\",\"screenId\":\"broken\",\"screenStr\":\"no/such/screen.json\"}," + SCREEN);
        assertNotNull(view("main", "name"));
    }

    @Test
    public void aPasswordFieldStaysHiddenWhenItsLimitsChange() throws Exception {
        execute(SCREEN);
        PercentEditText edit = ((EditContainerView) view("main", "name")).getPercentEditText();
        edit.setInputTypeStr("password");
        edit.setMaxRowsAndCols(1, 8);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
    }

    @Test
    public void closeScreenAndBackPopScreens() throws Exception {
        execute(SCREEN + ",{\"type\":\"showScreen\",\"screenId\":\"second\",\"transition\":\"slide\",\"screenData\":[{\"id\":\"x\"}]}");
        ViewGroup container = host.findViewById(LibUITestSupport.FRAGMENT_ROOT);
        await(() -> container.getChildCount() == 2);
        assertNotNull(view("second", "x"));
        assertEquals(view("second", "root"), container.getChildAt(1));

        execute("{\"type\":\"closeScreen\",\"screenId\":\"second\",\"transition\":\"slide\"}");
        await(() -> container.getChildCount() == 1);
        assertNull(view("second", "root"));
        assertEquals(view("main", "root"), container.getChildAt(0));

        host.onBackPressed();
        await(() -> container.getChildCount() == 0);
        assertNull(LibUICore.getScreenManagerObserver().getValue().getScreen(null));
    }

    @Test
    public void showLoaderFadesTheLoaderInAndHideLoaderOut() throws Exception {
        execute(SCREEN + ",{\"type\":\"showLoader\",\"loaderType\":\"native\",\"color\":\"#80000000\",\"isTransparentForTap\":false}");
        GlobalLoader loader = view("main", "root").findViewById(R.id.global_loader);
        ViewGroup root = view("main", "root");
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertEquals(View.VISIBLE, loader.findViewById(R.id.indeterminate_progress).getVisibility());
        assertEquals(loader, root.getChildAt(root.getChildCount() - 1));
        assertTrue(loader.isClickable());
        await(() -> loader.getAlpha() == 1f);

        execute("{\"type\":\"hideLoader\"}");
        await(() -> loader.getVisibility() == View.GONE);
    }

    @Test
    public void percentParamsStatusBarColourAndFinishListenerServeTheAppsOtherCallers() throws Exception {
        // VideoPlayer places its view by pixel percent params in a percent frame.
        PercentFrameLayout layout = new PercentFrameLayout(host);
        host.getRoot().addView(layout);
        View video = new View(host);
        PercentParams params = PercentParamsFactory.create(layout, video);
        params.percent().percent_width = new DimensionUnit(120, "px");
        params.percent().percent_height = new DimensionUnit(80, "px");
        params.percent().margin_left = new DimensionUnit(10, "px");
        params.percent().margin_top = new DimensionUnit(20, "px");
        layout.addView(video, (ViewGroup.LayoutParams) params);
        await(() -> video.getWidth() == 120);
        assertEquals(80, video.getHeight());
        assertEquals(10, video.getLeft());
        assertEquals(20, video.getTop());

        // DrawingActivityHelper colours the status bar from a resource and fades out its splash.
        UIUtils.setStatusBarColor(host, R.color.rippleDefaultColor);
        assertEquals(host.getColor(R.color.rippleDefaultColor), host.getWindow().getStatusBarColor());
        boolean[] finished = {false};
        video.animate().alpha(0).setDuration(250).setListener(new AnimatorFinishListener(animator -> finished[0] = true)).start();
        await(() -> finished[0]);
    }
}
