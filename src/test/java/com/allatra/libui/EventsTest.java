package com.allatra.libui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.allatra.commons.CommonsTestSupport.RecordingEngine;
import com.allatra.libui.LibUITestSupport.Host;
import com.allatra.libui.bridge.LibUIBridge;
import com.allatra.libui.views.calendar.DatePickerView;
import com.allatra.libui.views.checkbox.TextCheckBox;
import com.allatra.libui.views.drawer.DrawerContainer;
import com.allatra.libui.views.navigation.BottomNavigationBar;
import com.allatra.libui.views.recycler.DataInjectorAdapter;
import com.allatra.libui.views.recycler.PercentRecyclerView;
import com.allatra.libui.views.scroll.MagnetScroll;
import com.allatra.libui.views.tablayout.FixedTabLayout;
import com.allatra.libui.views.text.PercentTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.allatra.libui.LibUITestSupport.await;
import static com.allatra.libui.LibUITestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the user does on a shown screen reaching the reactions JavaScript gave the views, and the
 * commands that show pickers, drawers and lists.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private RecordingEngine engine;
    private LibUIBridge bridge;
    private Host host;

    @Before
    public void setUp() throws Exception {
        engine = LibUITestSupport.startLibUI();
        host = LibUITestSupport.startHost();
        bridge = new LibUIBridge();
    }

    /**
     * Runs the commands (JSON with ' for ") and waits for their batch callback.
     */
    private void execute(String commands) throws InterruptedException {
        String done = "done" + engine.calls.size();
        bridge.executeCommands(("{'callback':'" + done + "','commands':[" + commands + "]}").replace('\'', '"'));
        await(() -> engine.calls.contains("javascript:" + done + "()"));
    }

    private void show(String views) throws InterruptedException {
        execute("{'type':'showScreen','screenId':'main','screenData':[" + views + "]}");
    }

    private static String react(String event, String callback) {
        return "'" + event + "':[{'type':'simple','resultCallback':'" + callback + "'}]";
    }

    private void assertCalled(String call) throws InterruptedException {
        await(() -> engine.calls.contains("javascript:" + call.replace('\'', '"')));
    }

    private static void touch(View view, float... xy) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, xy[i], xy[i + 1], 0));
        }
    }

    @Test
    public void clickSwipeCheckScrollAndPickedDateReachTheirReactions() throws Exception {
        show("{'id':'button','w':'50%','h':'100px','onClick':'clicked','events':{" + react("onSwipe", "swiped") + "}},"
                + "{'type':'textCheckBox','id':'agree','y':'100px','source':{'text':'Agree'},'events':{" + react("onCheckChanged", "checked") + "}},"
                + "{'type':'scroll','id':'cards','y':'150px','w':'100%','h':'50px','events':{"
                + react("onScrollStart", "scrolling") + "," + react("onScrollEnd", "scrolled") + "},'childViews':["
                + "  {'id':'c1','w':'80%','h':'100%'},{'id':'c2','x':'80%','w':'80%','h':'100%'},{'id':'c3','x':'160%','w':'80%','h':'100%'}]},"
                + "{'type':'datePicker','id':'day','y':'200px','events':{'onDatePicked':[{'type':'dateToJS','format':'yyyy-MM-dd','resultCallback':'picked'}]}}");

        View button = view("main", "button");
        button.performClick();
        assertCalled("clicked({'eventName':'onClick','id':'button'})");
        touch(button, 10, 10, 150, 12, 300, 14);
        assertCalled("swiped({'eventName':'onSwipe','id':'button','direction':'toRight'})");
        view("main", "agree").performClick();
        assertCalled("checked({'eventName':'onCheckChanged','id':'agree','checked':true})");

        // The cards are 80% of the scroll wide, side by side; a scroll that stops on one ends.
        MagnetScroll cards = view("main", "cards");
        View second = view("main", "c2");
        await(() -> second.getLeft() > 0 && second.getWidth() == second.getLeft());
        cards.scrollTo(second.getLeft(), 0);
        String state = "'scrollX':" + second.getLeft() + ",'scrollY':0,'index':1})";
        assertCalled("scrolling({'eventName':'onScrollStart','id':'cards'," + state);
        assertCalled("scrolled({'eventName':'onScrollEnd','id':'cards'," + state);

        ((DatePickerView) view("main", "day")).updateDate(2024, 4, 17);
        assertCalled("picked({'eventName':'onDatePicked','id':'day','format':'yyyy-MM-dd','dates':['2024-05-17']})");
    }

    @Test
    public void aSelectionInThePagerTabsOrBottomBarMovesTheOthersAndReachesTheirReactions() throws Exception {
        show("{'type':'pager','id':'pages','w':'100%','h':'50%','pages':[{'id':'p1'},{'id':'p2'},{'id':'p3'}],'events':{" + react("onSelected", "paged") + "}},"
                + "{'type':'tabLayout','id':'tabs','y':'50%','w':'100%','h':'48px','linkedPagerId':'pages',"
                + "'tabs':[{'text':{'text':'One'}},{'text':{'text':'Two'}},{'text':{'text':'Three'}}],'events':{" + react("onSelected", "tabbed") + "}},"
                + "{'type':'bottomNav','id':'bar','y':'70%','w':'100%','h':'56px','linkedPagerId':'pages',"
                + "'menuItems':[{'text':{'text':'A'}},{'text':{'text':'B'}},{'text':{'text':'C'}}],'events':{" + react("onSelected", "barred") + "}}");
        ViewPager pages = view("main", "pages");
        FixedTabLayout tabs = view("main", "tabs");
        BottomNavigationBar bar = view("main", "bar");
        await(() -> view("main", "p1") != null);
        assertEquals(3, tabs.getTabCount());

        tabs.getTabAt(2).select();
        assertCalled("tabbed({'eventName':'onSelected','id':'tabs','index':2,'value':'Three'})");
        assertCalled("paged({'eventName':'onSelected','id':'pages','index':2,'value':'3'})");
        assertCalled("barred({'eventName':'onSelected','id':'bar','index':2,'value':'C'})");
        assertEquals(2, pages.getCurrentItem());

        bar.setSelectedItemId(0);
        assertCalled("tabbed({'eventName':'onSelected','id':'tabs','index':0,'value':'One'})");
        assertEquals(0, pages.getCurrentItem());
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void pickDateShowsADatePickerWhosePickReachesItsReactions() throws Exception {
        show("{'type':'text','id':'when','w':'100%','h':'40px'}");
        execute("{'type':'pickDate','reactions':[{'type':'dateToJS','format':'dd.MM.yyyy','resultCallback':'picked'},"
                + "{'type':'dateToView','format':'dd.MM.yyyy','target':'when'}]}");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.updateDate(2024, 0, 31);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertCalled("picked({'eventName':'onDatePicked','format':'dd.MM.yyyy','dates':['31.01.2024']})");
        assertEquals("31.01.2024", ((PercentTextView) view("main", "when")).getText().toString());
    }

    @Test
    public void createDrawerBuildsADrawerThatOpensAndARepeatedOrNamelessOneStillFinishes() throws Exception {
        DrawerContainer container = new DrawerContainer(host);
        host.drawer.addView(container, new DrawerLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        show("{'id':'x'}");
        execute("{'type':'createDrawer','drawerId':'menu','gravity':'left','drawerData':[{'type':'text','id':'item','source':{'text':'Settings'}}]}");
        assertEquals("Settings", ((PercentTextView) container.getRegistry().get("item")).getText().toString());
        assertEquals("menu", host.drawer.getDrawerId());
        host.drawer.open();
        // The drawer slides in as the window is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        await(() -> {
            host.getWindow().getDecorView().draw(canvas);
            return host.drawer.isOpened();
        });

        execute("{'type':'createDrawer','drawerId':'menu'},{'type':'createDrawer'},{'type':'add','data':{'id':'after'}}");
        assertTrue(view("main", "after") != null);
    }

    @Test
    public void addToListFillsAListWhoseItemsReportTapsAndClearActionsInListDropsTheirActions() throws Exception {
        show("{'type':'list','id':'rows','w':'100%','h':'400px','events':{" + react("onListItemClick", "tapped") + "},"
                + "'templates':{'row':{'id':'cell','w':'100%','h':'50px','childViews':[{'type':'text','id':'label','w':'100%','h':'100%'}]}},"
                + "'items':[{'viewContent':{'label':{'type':'text','source':{'text':'First'}}}}]}");
        execute("{'type':'addToList','id':'rows','toEnd':[{'viewContent':{'label':{'type':'text','source':{'text':'Last'}}}}],"
                + "'toStart':[{'templateId':'row','viewContent':{'label':{'type':'text','source':{'text':'Zero'}}}}],"
                + "'byIndex':{'1':{'viewContent':{'label':{'type':'text','source':{'text':'Middle'},'actionData':{'type':'Nop','duration':1}}}}}}");
        PercentRecyclerView rows = view("main", "rows");
        List<String> texts = new ArrayList<>();
        await(() -> {
            texts.clear();
            for (int i = 0; i < rows.getChildCount(); i++) {
                texts.add(((PercentTextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString());
            }
            return texts.size() == 4;
        });
        assertEquals("[Zero, First, Middle, Last]", texts.toString());
        View third = rows.getChildAt(2);
        assertEquals(50, third.getHeight());
        assertEquals(rows.getWidth(), third.getWidth());

        touch(rows, 20, third.getTop() + 10, 20, third.getTop() + 10);
        assertCalled("tapped({'eventName':'onListItemClick','id':'cell','position':'[2,-1]'})");

        execute("{'type':'clearActionsInList','id':'rows'}");
        assertNull(((DataInjectorAdapter) rows.getAdapter()).getData().get(2).viewContent.get("label").actionData);
    }

    @Test
    public void aSingleSelectionInAListKeepsOneBoxChecked() throws Exception {
        show("{'type':'list','id':'rows','w':'100%','h':'400px','singleSelection':[{'templateId':['row'],'viewId':'box','defaultSelection':[0]}],"
                + "'templates':{'row':{'id':'cell','w':'100%','h':'50px','childViews':[{'type':'textCheckBox','id':'box','source':{'text':'Pick'}}]}},"
                + "'items':[{},{},{}]}");
        PercentRecyclerView rows = view("main", "rows");
        await(() -> rows.getChildCount() == 3);
        await(() -> box(rows, 0).isChecked());
        box(rows, 2).performClick();
        await(() -> box(rows, 2).isChecked() && !box(rows, 0).isChecked() && !box(rows, 1).isChecked());
    }

    private static TextCheckBox box(PercentRecyclerView rows, int position) {
        return (TextCheckBox) ((ViewGroup) rows.findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }
}
