/*
 * Fills a navigation drawer from a DrawerPojo and serves as the Screen its views are built into.
 * Views, actions, texts and images are taken from the pojo when already present, or loaded through
 * LibUIParser, and combined with Observable.zip. The results are then written back onto the pojo.
 * showDrawer records the drawer id, adds the resources to this screen's ResourceNode, applies the
 * optional gravity, builds the hierarchy into this view with its own ViewRegistry, and finally
 * calls the finish action.
 */
package com.allatra.libui.views.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.allatra.commons.utils.CollectionUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.commands.Reaction;
import com.allatra.libui.screen.DrawerPojo;
import com.allatra.libui.screen.ResourceNode;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.uibuilder.HierarchyBuilder;
import com.allatra.libui.utils.LibUIParser;
import com.allatra.libui.views.view.ViewData;

import java.util.List;

import rx.Observable;
import rx.functions.Action0;

public class DrawerContainer extends PercentNavigationView implements Container, Screen {

    /**
     * Stays null until a drawer load has succeeded and showDrawer has run.
     */
    private String id;
    private ViewRegistry viewRegistry = new ViewRegistry();
    private ResourceNode resources = new ResourceNode();

    public DrawerContainer(Context context) {
        super(context);
    }

    public DrawerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getDrawerId() {
        return id;
    }

    @Override
    public int getGravity() {
        // Requires the view to sit in a DrawerLayout, because any other parent's params fail this
        // cast.
        return ((DrawerLayout.LayoutParams) getLayoutParams()).gravity;
    }

    @Override
    public void buildWith(DrawerPojo pojo, Action0 action) {
        loadAndApply(pojo, action);
    }

    @Override
    public ViewRegistry getRegistry() {
        return viewRegistry;
    }

    @Override
    public ResourceNode getResourceNode() {
        return resources;
    }

    @Override
    public DrawerPojo getLast() {
        return null;
    }

    @Override
    public void setOnBackCallback(List<Reaction> reactions) {
    }

    private void setGravity(String gravity) {
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) getLayoutParams();
        // Strings other than "left" and "right" leave the current gravity unchanged.
        switch (gravity) {
            case "left":
                params.gravity = Gravity.LEFT;
                break;
            case "right":
                params.gravity = Gravity.RIGHT;
        }
    }

    private void loadAndApply(DrawerPojo pojo, Action0 action) {
        // zip emits only after all four sources have emitted, so one failing source sends the
        // whole load to the error branch and nothing is shown.
        Observable.zip(
                pojo.drawerData != null ? Observable.just(pojo.drawerData) : LibUIParser.parseOrLoadViewData(pojo.drawerStr),
                pojo.actionsData != null ? Observable.just(pojo.actionsData) : LibUIParser.parseOrLoadActions(pojo.actionsStr),
                CollectionUtils.isEmpty(pojo.localeDirectories) ? Observable.just(pojo.localesData) : LibUIParser.loadTextResources(pojo.locale, pojo.localeDirectories),
                CollectionUtils.isEmpty(pojo.imageDirectories) ? Observable.just(pojo.imageData) : LibUIParser.mapImageResources(pojo.imageDirectories),
                DrawerPojo::new
        ).subscribe(
                response -> {
                    // After this, drawerData and actionsData are non-null, so a later build from
                    // the same pojo skips parsing them.
                    pojo.drawerData = response.drawerData;
                    pojo.actionsData = response.actionsData;
                    pojo.localesData = response.localesData;
                    pojo.imageData = response.imageData;
                    showDrawer(pojo, action);
                }, error -> {
                    Assertions.fail("Can't load drawer %s! Err: %s.", pojo.drawerId, error.getMessage());
                }
        );
    }

    private void showDrawer(DrawerPojo last, Action0 finishAction) {
        // The id and resources are set before the builder runs, so they are already in place while
        // the views are created.
        id = last.drawerId;
        resources.actionsManager.addActions(last.actionsData);
        resources.imageProvider.addResources(last.imageData);
        resources.textProvider.addResources(last.localesData);

        ViewData viewData = new ViewData();
        viewData.bgColor = last.rootColor;
        viewData.childViews = last.drawerData;

        // Null keeps the gravity the params already hold, and the check also keeps null out of the
        // string switch.
        if (last.gravity != null) {
            setGravity(last.gravity);
        }

        HierarchyBuilder.buildView(this, viewData, this, getRegistry());
        finishAction.call();
    }
}
