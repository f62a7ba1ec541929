package com.allatra.platformapi.drawingapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.allatra.commons.CommonsTestSupport;
import com.allatra.director.Director;
import com.allatra.libui.LibUITestSupport;
import com.allatra.libui.views.framelayout.PercentFrameLayout;
import com.allatra.libui.views.image.ImageContainerView;
import com.allatra.libui.views.linearlayout.BorderedLinearLayout;
import com.allatra.platformapi.action.ActionManager;
import com.allatra.platformapi.action.Speed;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.allatra.libui.LibUITestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Drawing API and its actions driven as BridgeHandler drives them, over a WebView in a page
 * activity; the action managers are stepped by hand, as the Director's ticks step them.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingAPITest {

    /** The page: a WebView that records what native code hands it, in a percent root. */
    public static class Page extends Activity {
        final List<String> urls = new CopyOnWriteArrayList<>();
        PercentFrameLayout root;
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = new PercentFrameLayout(this);
            webView = new WebView(this) {
                @Override
                public void loadUrl(String url) {
                    urls.add(url);
                }
            };
            root.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(new View(this));
            setContentView(root);
        }
    }

    private Page page;
    private DrawingAPI api;

    @Before
    public void setUp() throws Exception {
        LibUITestSupport.startLibUI();
        page = Robolectric.buildActivity(Page.class).setup().get();
        api = new DrawingAPI(page.webView, new JSONObject(), "http://127.0.0.1/lesson/index.html?n=1", null);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    private View view(int id) {
        BaseView view = api.getViewById(id);
        return view == null ? null : view.getView();
    }

    @Test
    public void drawViewPutsViewsOfSeveralKindsWithSizesAndTextsOverThePage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = CommonsTestSupport.serve(png.toByteArray());
        try {
            api = new DrawingAPI(page.webView, new JSONObject(), CommonsTestSupport.url(server, "/lesson/index.html?n=1"), null);
            api.drawView(json("{'type':'linear','id':1,'x':'10px','y':'20px','w':'50%','h':'100px','orientation':'vertical','childViews':["
                    + "{'type':'text','id':2,'w':'100%','h':'40px','source':{'text':'Hello'}},"
                    + "{'type':'image','id':3,'w':'40px','h':'40px','source':{'fileName':'pic.png'}}]}"));
            api.drawView(json("{'type':'view','id':4,'w':'30px','h':'30px','bgColor':'#00ff00'}"));
            api.drawView(json("{'type':'view','id':4,'w':'60px','h':'30px'}"));
            ImageContainerView image = (ImageContainerView) view(3);
            await(() -> view(1).getWidth() > 0 && image.getResourceImageView().getDrawable() != null);

            // the layer lies right over the WebView, under what the page had above it
            View layer = view(0);
            assertEquals(page.root.indexOfChild(page.webView) + 1, page.root.indexOfChild(layer));
            assertTrue(view(1) instanceof BorderedLinearLayout);
            assertEquals(page.root.getWidth() / 2, view(1).getWidth());
            assertEquals(100, view(1).getHeight());
            assertEquals(10, view(1).getLeft());
            assertEquals(20, view(1).getTop());
            assertEquals("Hello", ((TextView) view(2)).getText().toString());
            assertEquals(40, view(2).getHeight());
            // drawing an id again replaces its view
            assertEquals(2, ((ViewGroup) layer).getChildCount());
            assertEquals(60, view(4).getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aClickAnswersThePageAndTheNextWaitsUntilTheClickIsHandled() throws Exception {
        api.drawView(json("{'type':'view','id':7,'w':'50px','h':'50px','onClick':12,'clickThreshold':0}"));
        String answer = "javascript:NativeBridge.resultForCallback(12,[{\"callback\":\"12\",\"id\":\"7\"}])";

        view(7).performClick();
        view(7).performClick();
        assertEquals(List.of(answer), page.urls);
        DrawingAPI.onClickHandled();
        view(7).performClick();
        assertEquals(List.of(answer, answer), page.urls);
        DrawingAPI.onClickHandled();

        // a drawing of render API 2 answers through qq.Bridge
        DrawingAPI second = new DrawingAPI(page.webView, json("{'renderApiVersion':2}"), null, null);
        second.drawView(json("{'type':'view','id':8,'onClick':13}"));
        second.getViewById(8).getView().performClick();
        assertEquals("javascript:qq.Bridge.resultForCallback(13,[{\"callback\":\"13\",\"id\":\"8\"}])", page.urls.get(2));
        DrawingAPI.onClickHandled();
    }

    @Test
    public void createLayout2MakesALayoutThatViewsAreDrawnInto() throws Exception {
        api.createLayout2(1, json("{'id':5,'w':'100%','h':'50%','orientation':'horizontal'}"), api.getViewById(0));
        api.drawView(json("{'type':'text','id':6,'parentId':5,'w':'50px','h':'20px','source':{'text':'In'}}"));
        api.createLayout2(9, json("{'id':8}"), api.getViewById(0));
        await(() -> view(6).getWidth() > 0);

        assertTrue(view(5) instanceof BorderedLinearLayout);
        assertEquals(view(5), view(6).getParent());
        assertEquals(page.root.getHeight() / 2, view(5).getHeight());
        assertNull(view(8));
    }

    @Test
    public void drawingAfterTheLayerWasRemovedShowsOverThePage() throws Exception {
        api.drawView(json("{'type':'view','id':1}"));
        api.removeView(json("{'id':0}"));
        api.drawView(json("{'type':'view','id':2}"));
        assertTrue(view(2).isAttachedToWindow());
    }

    @Test
    public void removeViewAndDestroyTakeViewsAway() throws Exception {
        DrawingAPI other = new DrawingAPI(page.webView, new JSONObject(), null, null);
        api.drawView(json("{'type':'view','id':1,'childViews':[{'type':'view','id':2}]}"));
        api.drawView(json("{'type':'view','id':3}"));
        other.drawView(json("{'type':'view','id':1}"));
        View outer = view(1);

        api.removeView(json("{'id':1}"));
        assertNull(outer.getParent());
        assertNull(view(1));
        assertNull(view(2));
        assertTrue(view(3).isAttachedToWindow());

        // JavaScript's destroy names no drawing: everything drawn over the page goes
        View otherView = other.getViewById(1).getView();
        api.destroy();
        assertNull(view(3));
        assertNull(other.getViewById(1));
        assertTrue(!otherView.isAttachedToWindow());
        assertEquals(page.webView, page.root.getChildAt(0));
        assertEquals(2, page.root.getChildCount());
    }

    @Test
    public void actionsChangeTheirTargetTickByTickAtTheirSpeed() throws Exception {
        api.drawView(json("{'type':'view','id':1,'w':'100px','h':'100px'}"));
        await(() -> view(1).getWidth() > 0);
        BaseView box = api.getViewById(1);
        ActionManager manager = Director.getInstance().getActionManager(41);

        manager.runAction(json("{'type':'Speed','id':900,'innerAction':{'type':'MoveBy','duration':1,'x':'100px'}}"), box);
        manager.update(0.5f);
        assertEquals(50, box.getX(), 0.01);
        ((Speed) Director.getInstance().findActionWithId(900)).setSpeed(2);
        manager.update(0.125f);
        assertEquals(75, box.getX(), 0.01);
        manager.update(1);
        assertEquals(100, box.getX(), 0.01);
        assertNull(Director.getInstance().findActionWithId(900));

        manager.runAction(json("{'type':'Sequence','actions':[{'type':'Spawn','actions':["
                + "{'type':'ScaleTo','duration':1,'scaleX':2,'scaleY':3},{'type':'FadeOut','duration':0.5}]},"
                + "{'type':'CallFunc','callback':33}]}"), box);
        manager.update(0.5f);
        assertEquals(1.5, box.getView().getScaleX(), 0.01);
        assertEquals(2, box.getView().getScaleY(), 0.01);
        assertEquals(0, box.getView().getAlpha(), 0.01);
        assertTrue(page.urls.isEmpty());
        manager.update(0.5f);
        assertEquals(2, box.getView().getScaleX(), 0.01);
        assertEquals(List.of("javascript:NativeBridge.resultForCallback(33,[{\"callback\":\"33\"}])"), page.urls);
    }

    @Test
    public void removedActionsStopAndActionsWithoutTargetRunOnTheAssociatedOne() throws Exception {
        api.drawView(json("{'type':'view','id':1,'w':'100px','h':'100px'}"));
        BaseView box = api.getViewById(1);
        ActionManager manager = Director.getInstance().getActionManager(42);
        manager.associateWithTarget(box);

        manager.runAction(json("{'type':'Repeat','id':901,'times':-1,'innerAction':{'type':'RotateBy','duration':1,'rotation':90}}"), null);
        manager.runAction(json("{'type':'FadeTo','id':902,'duration':1,'opacity':0}"), null);
        manager.update(2.5f);
        assertEquals(225, box.getView().getRotation(), 0.01);
        assertEquals(0, box.getView().getAlpha(), 0.01);
        manager.removeAction(901);
        manager.update(1);
        assertEquals(225, box.getView().getRotation(), 0.01);

        manager.runAction(json("{'type':'ScaleBy','duration':1,'dScaleX':1}"), null);
        manager.runAction(json("{'type':'Sequence','actions':[{'type':'Nop','duration':1},{'type':'CallFunc','callback':34}]}"), null);
        manager.update(0.5f);
        manager.removeAllActions();
        manager.update(1);
        assertEquals(1.5, box.getView().getScaleX(), 0.01);
        assertTrue(page.urls.isEmpty());
    }
}
