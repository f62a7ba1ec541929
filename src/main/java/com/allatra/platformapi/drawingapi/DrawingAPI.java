package com.allatra.platformapi.drawingapi;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.allatra.director.Director;
import com.allatra.libui.R;
import com.allatra.libui.commands.Reaction;
import com.allatra.libui.screen.ResourceNode;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.uibuilder.HierarchyBuilder;
import com.allatra.libui.uibuilder.ViewTypes;
import com.allatra.libui.utils.LibUIParser;
import com.allatra.libui.views.framelayout.PercentFrameLayout;
import com.allatra.libui.views.image.ImageData;
import com.allatra.libui.views.view.ViewData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Native views drawn over a page from the JSON JavaScript sends (javaBridge.drawView and the
 * rest). The sources hold no schema of their own for drawn views, so a drawn view is libui's
 * ViewData ("type", "id", "x", "y", "w", "h", "source", "bgColor", "childViews"...), read by
 * LibUIParser and built by HierarchyBuilder into a layer (view id 0) that lies over the WebView in
 * the WebView's parent. Ids are numbers; "parentId" names the drawn view group to draw into (the
 * layer by default); an id drawn again replaces its view. Relative image names are taken from the
 * page's URL. "onClick" is a callback id: a click answers it with {"callback", "id"} through the
 * Director, and further clicks wait until JavaScript calls onClickHandled. JavaScript names no
 * drawing API in destroy and onClickHandled, so destroy takes away all that is drawn over the page
 * and onClickHandled frees the clicks of every drawing.
 */
public class DrawingAPI implements Screen {
    /**
     * createLayout2's view types, by number (the numbers are not in the sources).
     */
    private static final String[] LAYOUT_TYPES = {ViewTypes.VIEW, ViewTypes.LINEAR};

    private static final Set<DrawingAPI> drawingAPIs = Collections.newSetFromMap(new WeakHashMap<>());
    private static boolean clickPending;

    private final WebView mWebView;
    private final String mBaseUrl;
    private final int mRenderApiVersion;
    private final ViewRegistry registry = new ViewRegistry();
    private final ResourceNode resourceNode = new ResourceNode();
    private ViewGroup layer;

    /**
     * params: "renderApiVersion" (1 if not given), the form the Director answers the page in.
     * Drawing sends nothing through the bridge's handler.
     */
    public DrawingAPI(WebView webView, JSONObject params, String baseUrl, Handler handler) {
        mWebView = webView;
        mBaseUrl = baseUrl;
        mRenderApiVersion = params.optInt("renderApiVersion", 1);
        drawingAPIs.add(this);
        clickPending = false;
    }

    public int getRenderApiVersion() {
        return mRenderApiVersion;
    }

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public ViewRegistry getRegistry() {
        return registry;
    }

    @Override
    public ResourceNode getResourceNode() {
        return resourceNode;
    }

    @Override
    public void setOnBackCallback(List<Reaction> reactions) {
        // the back key is the page's (javaBridge.setOnBackListener)
    }

    public void drawView(JSONObject json) {
        String parentId = json.optString("parentId", "0");
        View parent = parentId.equals("0") ? layer() : registry.get(parentId);
        if (!(parent instanceof ViewGroup)) {
            Timber.w("No view group %s to draw %s in!", json.opt("parentId"), json);
            return;
        }
        draw(json, (ViewGroup) parent);
    }

    public void removeView(JSONObject json) {
        View view = registry.remove(json.optString("id"));
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view == layer) {
            layer = null;
        }
        registry.values().removeIf(child -> isInside(child, view));
    }

    /**
     * Draws a layout of the given view type (0 a frame, 1 a linear layout) into parent.
     */
    public void createLayout2(int viewType, JSONObject json, BaseView parent) throws JSONException {
        if (viewType < 0 || viewType >= LAYOUT_TYPES.length || parent == null || !(parent.getView() instanceof ViewGroup)) {
            Timber.w("Can't create a layout of type %d in %s!", viewType, parent);
            return;
        }
        draw(new JSONObject(json.toString()).put("type", LAYOUT_TYPES[viewType]), (ViewGroup) parent.getView());
    }

    public BaseView getViewById(int id) {
        View view = registry.get(String.valueOf(id));
        if (view == null && id == 0) {
            view = layer();
        }
        return view == null ? null : new BaseView(this, id, view);
    }

    /**
     * Takes away everything drawn over the page. Drawing again starts a new layer.
     */
    public void destroy() {
        for (DrawingAPI drawingAPI : new ArrayList<>(drawingAPIs)) {
            if (drawingAPI.mWebView == mWebView) {
                drawingAPI.clear();
            }
        }
        clickPending = false;
    }

    /**
     * JavaScript has handled the last click: drawn views take clicks again.
     */
    public static void onClickHandled() {
        clickPending = false;
    }

    private void clear() {
        if (layer != null && layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        layer = null;
        registry.clear();
    }

    private ViewGroup layer() {
        if (layer == null) {
            ViewGroup page = (ViewGroup) mWebView.getParent();
            layer = new PercentFrameLayout(mWebView.getContext());
            layer.setTag(R.integer.screen, this);
            layer.setTag(R.integer.registry, registry);
            page.addView(layer, page.indexOfChild(mWebView) + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            registry.put("0", layer);
        }
        return layer;
    }

    private void draw(JSONObject json, ViewGroup parent) {
        ViewData data = LibUIParser.fromJson(json.toString(), ViewData.class);
        if (data == null) {
            Timber.w("No view of type %s!", json.optString("type"));
            return;
        }
        if (data.id != null && registry.containsKey(data.id)) {
            removeView(json);
        }
        prepare(data);
        HierarchyBuilder.buildView(parent, data, this, registry);
    }

    /**
     * Takes the onClick callbacks into the drawing's click reaction and the relative image names
     * from the page's URL.
     */
    private void prepare(ViewData data) {
        if (data.onClickCallback != null) {
            String callback = data.onClickCallback;
            data.onClickCallback = null;
            data.eventMap.computeIfAbsent("onClick", event -> new ArrayList<>()).add((view, event, params) -> click(view, callback));
        }
        if (data instanceof ImageData && ((ImageData) data).imageRes != null) {
            ImageData image = (ImageData) data;
            image.imageRes.fileName = fromPage(image.imageRes.fileName);
        }
        if (data.childViews != null) {
            for (ViewData child : data.childViews) {
                if (child != null) {
                    prepare(child);
                }
            }
        }
    }

    private void click(View view, String callback) {
        if (clickPending) {
            return;
        }
        clickPending = true;
        Object id = view.getTag(R.integer.view_id);
        try {
            Director.getInstance().sendMessage(new BaseView(this, -1, view), new JSONObject().put("callback", callback).put("id", id));
        } catch (JSONException e) {
            Timber.e(e, "Can't report the click on %s!", id);
        }
    }

    private String fromPage(String name) {
        if (mBaseUrl == null || name == null || name.isEmpty() || name.contains(":") || name.startsWith("/")) {
            return name;
        }
        String page = mBaseUrl.split("[?#]", 2)[0];
        return page.substring(0, page.lastIndexOf('/') + 1) + name;
    }

    private static boolean isInside(View child, View view) {
        for (ViewParent parent = child.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == view) {
                return true;
            }
        }
        return false;
    }
}
