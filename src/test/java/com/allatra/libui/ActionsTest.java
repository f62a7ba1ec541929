package com.allatra.libui;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.allatra.commons.CommonsTestSupport;
import com.allatra.commons.CommonsTestSupport.RecordingEngine;
import com.allatra.libui.bridge.LibUIBridge;
import com.allatra.libui.views.image.ImageContainerView;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.text.PercentTextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;

import static com.allatra.libui.LibUITestSupport.await;
import static com.allatra.libui.LibUITestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Actions played on the views of a shown screen: named ones added with addActions and given to a
 * view as its "action", and inline ones ("actionData").
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RecordingEngine engine;
    private LibUIBridge bridge;
    private long start;
    private long played;

    @Before
    public void setUp() throws Exception {
        engine = LibUITestSupport.startLibUI();
        LibUITestSupport.startHost();
        bridge = new LibUIBridge();
        // A sprite sheet of five 10 px frames in a row.
        File sheet = folder.newFile("sheet.png");
        try (FileOutputStream out = new FileOutputStream(sheet)) {
            Bitmap.createBitmap(50, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        execute("{'type':'showScreen','screenId':'main','imageData':{'sheet':'" + sheet.getPath() + "'},'screenData':[]}", true);
        // From here on the test draws the frames of the animations.
        ShadowChoreographer.setPaused(true);
    }

    private void execute(String commands, boolean advanceClock) throws InterruptedException {
        String done = "done" + engine.calls.size();
        bridge.executeCommands(("{'callback':'" + done + "','commands':[" + commands + "]}").replace('\'', '"'));
        if (advanceClock) {
            await(() -> engine.calls.contains("javascript:" + done + "()"));
        } else {
            CommonsTestSupport.await(() -> engine.calls.contains("javascript:" + done + "()"));
        }
    }

    /**
     * Draws the frames of the views' animations every 16 ms until the time (ms after the first);
     * the first call starts them.
     */
    private void playUntil(long time, View... views) {
        if (start == 0) {
            start = SystemClock.uptimeMillis();
            for (View view : views) view.getAnimation().setStartTime(start);
        }
        while (played < time) {
            played = Math.min(played + 16, time);
            for (View view : views) {
                Animation animation = view.getAnimation();
                if (animation != null && !animation.hasEnded()) {
                    animation.getTransformation(start + played, new Transformation());
                }
            }
        }
    }

    @Test
    public void namedAndInlineActionsChangeTheirViewsOverTime() throws Exception {
        execute("{'type':'addActions','actionsData':{"
                + "'grow':{'type':'ScaleTo','scaleX':2,'scaleY':2,'duration':1},"
                + "'count':{'type':'Counter','from':0,'to':100,'mask':'%s pts','duration':1},"
                + "'both':{'type':'Spawn','actions':[{'type':'ScaleBy','dScaleX':2,'duration':1},{'type':'ElevateBy','z':10,'duration':0.5}]},"
                + "'frames':{'type':'SpriteSheetAnimation','w':10,'h':10,'frameCount':5,'duration':1},"
                + "'unknown':{'type':'FadeIn','duration':1}}},"
                + "{'type':'add','data':{'id':'box','w':'10px','h':'10px','action':'grow'}},"
                + "{'type':'add','data':{'type':'text','id':'score','action':'count'}},"
                + "{'type':'add','data':{'id':'pair','w':'10px','h':'10px','action':'both'}},"
                + "{'type':'add','data':{'id':'still','action':'unknown'}},"
                + "{'type':'add','data':{'type':'image','id':'sprite','w':'10px','h':'10px','source':{'fileName':'sheet'},'action':'frames'}},"
                + "{'type':'add','data':{'id':'caller','actionData':{'type':'CallFunc','callback':'called'}}}", false);
        View box = view("main", "box");
        PercentTextView score = view("main", "score");
        View pair = view("main", "pair");
        ImageContainerView sprite = view("main", "sprite");
        await(() -> sprite.getResourceImageView().getDrawable() != null);
        assertTrue(engine.calls.contains("javascript:called({\"eventName\":\"onCallFunc\",\"id\":\"caller\"})"));
        assertEquals(null, view("main", "still").getAnimation());

        playUntil(500, box, score, pair, sprite);
        assertEquals(1.5f, box.getScaleX(), 0.01f);
        assertEquals("50 pts", score.getText().toString());
        assertEquals(2f, pair.getScaleX(), 0.01f);
        assertEquals(10f, pair.getElevation(), 0.01f);
        // Frame 2 of 5 shows: the sheet moves 20 px left.
        assertEquals(-20f, spriteLeft(sprite), 0.01f);

        playUntil(1100, box, score, pair, sprite);
        assertEquals(2f, box.getScaleX(), 0.01f);
        assertEquals("100 pts", score.getText().toString());
        assertEquals(3f, pair.getScaleX(), 0.01f);
        assertEquals(-40f, spriteLeft(sprite), 0.01f);
    }

    private static float spriteLeft(ImageContainerView sprite) {
        return ((PercentParams) sprite.getResourceImageView().getLayoutParams()).percent().margin_left.size;
    }

    @Test
    public void repeatRunsItsInterpolatorAcrossItsPasses() throws Exception {
        // Accelerating over both passes: at half time the view has made a quarter of the change.
        execute("{'type':'add','data':{'id':'box','w':'10px','h':'10px','actionData':{'type':'Repeat','times':2,"
                + "'interpolator':'Accelerate','innerAction':{'type':'ScaleBy','dScaleX':0.5,'duration':1}}}}", false);
        View box = view("main", "box");
        playUntil(1000, box);
        assertEquals(1.25f, box.getScaleX(), 0.02f);
        playUntil(2100, box);
        assertEquals(2f, box.getScaleX(), 0.01f);
    }
}
