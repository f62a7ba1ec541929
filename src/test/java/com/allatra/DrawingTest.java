package com.allatra;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Views drawn over the page and actions on them, through the app's javaBridge. */
public class DrawingTest extends AppTest {

    /** The drawn view of an id, found in the page's root, or null. */
    private View drawn(int id) {
        return drawn(root(), String.valueOf(id));
    }

    private ViewGroup root() {
        return (ViewGroup) activity.getActivityHelper().getView().getParent();
    }

    private static View drawn(View view, String id) {
        if (id.equals(view.getTag(com.allatra.libui.R.integer.view_id))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = drawn(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void drawnViewsLieOverThePageWithTheirSizesAndTextsUntilRemoved() throws Exception {
        int api = js.createDrawingAPI("{}");
        js.drawViews(api, q("[{'type':'text','id':1,'x':'10px','w':'50%','h':'40px','source':{'text':'Red'}},"
                + "{'type':'linear','id':2,'y':'50%','w':'100%','h':'20%','childViews':[{'type':'view','id':3,'w':'30px','h':'100%','bgColor':'#0000ff'}]}]"));
        js.doWhenReady(70);
        assertEquals("{\"callback\":70}", answer(70));
        await(() -> drawn(3) != null && drawn(3).getWidth() > 0);

        WebView web = activity.getActivityHelper().getView();
        assertEquals(root().indexOfChild(web) + 1, root().indexOfChild((View) drawn(1).getParent()));
        assertEquals("Red", ((TextView) drawn(1)).getText().toString());
        assertEquals(root().getWidth() / 2, drawn(1).getWidth());
        assertEquals(10, drawn(1).getLeft());
        assertEquals(root().getHeight() / 2, drawn(2).getTop());
        assertEquals(drawn(2).getHeight(), drawn(3).getHeight());

        js.removeView(api, q("{'id':1}"));
        js.removeViews(api, q("[{'id':2}]"));
        run(50);
        assertNull(drawn(1));
        assertNull(drawn(3));
    }

    @Test
    public void destroyTakesAwayAllThatIsDrawnAndLayoutsTakeViews() throws Exception {
        int first = js.createDrawingAPI("{}");
        int second = js.createDrawingAPI("{}");
        js.createLayout2(second, 1, q("{'id':5,'w':'100%','h':'50%'}"));
        js.drawView(second, q("{'type':'text','id':6,'parentId':5,'source':{'text':'In'}}"));
        js.drawView(first, q("{'type':'view','id':7}"));
        run(50);
        assertEquals(drawn(5), drawn(6).getParent());
        assertTrue(drawn(7) != null);

        // JavaScript's destroy names no drawing (it sends 0)
        js.destroy();
        run(50);
        assertNull(drawn(6));
        assertNull(drawn(7));
    }

    @Test
    public void aClickOnADrawnViewCallsThePageOnceUntilHandled() throws Exception {
        int api = js.createDrawingAPI("{}");
        js.drawView(api, q("{'type':'view','id':8,'w':'40px','h':'40px','onClick':71,'clickThreshold':0}"));
        run(50);
        drawn(8).performClick();
        assertEquals("{\"callback\":\"71\",\"id\":\"8\"}", answer(71));
        drawn(8).performClick();
        js.onClickHandled();
        run(50);
        assertEquals(1, page().stream().filter(script -> script.contains("resultForCallback(71")).count());
        drawn(8).performClick();
        await(() -> page().stream().filter(script -> script.contains("resultForCallback(71")).count() == 2);
        js.onClickHandled();
    }

    @Test
    public void actionsMoveADrawnViewOnTheDirectorsTicksAtTheSpeedSetUntilRemoved() throws Exception {
        int api = js.createDrawingAPI("{}");
        js.drawView(api, q("{'type':'view','id':9,'w':'40px','h':'40px'}"));
        await(() -> drawn(9) != null && drawn(9).getWidth() > 0);
        View box = drawn(9);

        js.runAction(3, q("{'apiId':" + api + ",'targetId':9,'action':{'type':'Speed','id':80,'innerAction':"
                + "{'type':'MoveBy','duration':4,'x':'100px'}}}"));
        await(() -> box.getX() > 0);
        assertTrue(box.getX() < 100);
        js.setSpeedWithActionId(q("{'id':80,'speed':0}"));
        run(50);
        float held = box.getX();
        Thread.sleep(200);
        run(50);
        assertEquals(held, box.getX(), 0.001);
        js.setSpeedWithActionId(q("{'id':80,'speed':100}"));
        await(() -> box.getX() == 100);

        js.runAction(3, q("{'apiId':" + api + ",'targetId':9,'action':{'type':'Repeat','id':81,'times':-1,'innerAction':"
                + "{'type':'RotateBy','duration':1,'rotation':90}}}"));
        js.runAction(3, q("{'apiId':" + api + ",'targetId':9,'action':{'type':'FadeOut','id':82,'duration':60}}"));
        await(() -> box.getRotation() > 0 && box.getAlpha() < 1);
        js.removeAction(3, q("{'actionId':81}"));
        run(50);
        float rotation = box.getRotation();
        float alpha = box.getAlpha();
        Thread.sleep(200);
        run(50);
        assertEquals(rotation, box.getRotation(), 0.001);
        assertTrue(box.getAlpha() < alpha);
        js.removeAllActions(3);
        run(50);
        alpha = box.getAlpha();
        Thread.sleep(200);
        run(50);
        assertEquals(alpha, box.getAlpha(), 0.001);
        assertFalse(alpha == 0);
    }
}
