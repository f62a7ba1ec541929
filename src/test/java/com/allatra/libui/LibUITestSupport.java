package com.allatra.libui;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allatra.commons.CommonsTestSupport;
import com.allatra.commons.CommonsTestSupport.RecordingEngine;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screenmanager.ScreenManagerActivity;
import com.allatra.libui.views.drawer.Drawer;
import com.allatra.libui.views.drawer.QTDrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts commons and libui as the app will, and hosts screens in a test activity until the app's
 * DrawingActivity does.
 */
public class LibUITestSupport {
    static final int FRAGMENT_ROOT = View.generateViewId();

    /**
     * A screen host: a drawer holding the container the screens are added to.
     */
    public static class Host extends ScreenManagerActivity {
        QTDrawerLayout drawer;
        FrameLayout root;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            drawer = new QTDrawerLayout(this);
            root = new FrameLayout(this);
            root.setId(FRAGMENT_ROOT);
            drawer.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(drawer);
        }

        @Override
        public Drawer getDrawer() {
            return drawer;
        }

        @Override
        public ViewGroup getRoot() {
            return root;
        }

        @Override
        public int getFragmentRootId() {
            return FRAGMENT_ROOT;
        }
    }

    public static RecordingEngine startLibUI() throws Exception {
        RecordingEngine engine = CommonsTestSupport.startCommons();
        Field instance = LibUICore.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        LibUICore.init(RuntimeEnvironment.getApplication());
        return engine;
    }

    public static Host startHost() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Runs the main looper, with its clock (the screen manager waits on delayed messages), until
     * the condition holds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        CommonsTestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /**
     * Lets pending work run for the given time (to see that something does not happen).
     */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(String screenId, String viewId) {
        Screen screen = LibUICore.getScreenManagerObserver().getValue().getScreen(screenId);
        return screen == null ? null : (T) screen.getRegistry().get(viewId);
    }
}
