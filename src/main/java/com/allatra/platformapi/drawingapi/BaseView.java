package com.allatra.platformapi.drawingapi;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.platformapi.uiinterfaces.UIEntity;

/**
 * A view a DrawingAPI drew, by its id, and what actions change on it. Position and size are
 * written into the view's percent params as well, so that the percent layout keeps them when it
 * lays the view out again.
 */
public class BaseView implements UIEntity {
    private final DrawingAPI mDrawingAPI;
    private final int mId;
    private final View mView;

    BaseView(DrawingAPI drawingAPI, int id, View view) {
        mDrawingAPI = drawingAPI;
        mId = id;
        mView = view;
    }

    public int getId() {
        return mId;
    }

    public View getView() {
        return mView;
    }

    @Override
    public int getRenderApiVersion() {
        return mDrawingAPI.getRenderApiVersion();
    }

    @Override
    public WebView getWebView() {
        return mDrawingAPI.getWebView();
    }

    /**
     * The size a percentage of width (or height) is taken of: the parent's.
     */
    public float getParentWidth() {
        return mView.getParent() instanceof View ? ((View) mView.getParent()).getWidth() : 0;
    }

    public float getParentHeight() {
        return mView.getParent() instanceof View ? ((View) mView.getParent()).getHeight() : 0;
    }

    /**
     * The left edge in the parent, where the view is drawn.
     */
    public float getX() {
        return mView.getX();
    }

    public void setX(float x) {
        float translation = x - mView.getLeft();
        mView.setTranslationX(translation);
        if (mView.getLayoutParams() instanceof PercentParams) {
            ((PercentParams) mView.getLayoutParams()).percent().translate_x = new DimensionUnit(translation, "px");
        }
    }

    public float getY() {
        return mView.getY();
    }

    public void setY(float y) {
        float translation = y - mView.getTop();
        mView.setTranslationY(translation);
        if (mView.getLayoutParams() instanceof PercentParams) {
            ((PercentParams) mView.getLayoutParams()).percent().translate_y = new DimensionUnit(translation, "px");
        }
    }

    public float getWidth() {
        return mView.getWidth();
    }

    public void setWidth(float width) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params instanceof PercentParams) {
            ((PercentParams) params).percent().percent_width = new DimensionUnit(width, "px");
        } else if (params != null) {
            params.width = Math.round(width);
        }
        mView.requestLayout();
    }

    public float getHeight() {
        return mView.getHeight();
    }

    public void setHeight(float height) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params instanceof PercentParams) {
            ((PercentParams) params).percent().percent_height = new DimensionUnit(height, "px");
        } else if (params != null) {
            params.height = Math.round(height);
        }
        mView.requestLayout();
    }
}
