package com.allatra.libui.screen;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allatra.libui.R;
import com.allatra.libui.commands.DirectCommand;
import com.allatra.libui.commands.Reaction;
import com.allatra.libui.uibuilder.HierarchyBuilder;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.framelayout.AnimatorFrameLayout;
import com.allatra.libui.views.view.ViewData;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

import timber.log.Timber;

/**
 * One screen: a platform fragment whose view is the screen's root, registered as "root", holding
 * the screen's loader and the views built from its ViewData. Commands for the top screen run here.
 */
public class ViewDataFragment extends Fragment implements Screen {
    private final ViewRegistry registry = new ViewRegistry();
    private final ResourceNode resources = new ResourceNode();
    /**
     * The root's own data; only its background applies, since the host sizes the root.
     */
    private final ViewData root = new ViewData();
    private String name;
    private List<ViewData> viewData = new ArrayList<>();
    private String transition;
    private String leaveTransition;
    private long creationTime;
    private Action0 onShown;
    private List<Reaction> backReactions = new ArrayList<>();
    private DrawerPojo drawerPojo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnimatorFrameLayout rootView = new AnimatorFrameLayout(inflater.getContext());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setTag(R.integer.screen, this);
        rootView.setTag(R.integer.registry, registry);
        rootView.setTag(R.integer.view_id, "root");
        // A screen shown again builds its views anew.
        registry.clear();
        registry.put("root", rootView);
        inflater.inflate(R.layout.global_loader, rootView, true);
        root.injectBgColor(rootView);
        root.injectBackground(rootView);
        for (ViewData data : viewData) {
            HierarchyBuilder.buildView(rootView, data, this, registry);
        }
        Timber.d("screen %s built in %s ms", name, System.currentTimeMillis() - creationTime);
        return rootView;
    }

    /**
     * The screen counts as shown when it first resumes; it then sets its status bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (onShown == null) return;
        UIUtils.setupStatusBar(resources.statusBarPojo);
        Action0 callback = onShown;
        onShown = null;
        callback.call();
    }

    public void onCommandReceived(DirectCommand command, Action0 onComplete) {
        command.perform(this, onComplete);
    }

    public boolean canHandleBack() {
        return !backReactions.isEmpty();
    }

    public void onBackEvent() {
        for (Reaction reaction : backReactions) {
            reaction.onViewEvent(registry.get("root"), "onBack", null);
        }
    }

    @Override
    public ViewRegistry getRegistry() {
        return registry;
    }

    @Override
    public ResourceNode getResourceNode() {
        return resources;
    }

    @Override
    public void setOnBackCallback(List<Reaction> reactions) {
        backReactions = reactions != null ? reactions : new ArrayList<>();
    }

    public ViewData getRoot() {
        return root;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setViewData(List<ViewData> viewData) {
        this.viewData = viewData != null ? viewData : new ArrayList<>();
    }

    public String getTransition() {
        return transition;
    }

    public void setTransition(String transition) {
        this.transition = transition;
    }

    public String getLeaveTransition() {
        return leaveTransition;
    }

    public void setLeaveTransition(String leaveTransition) {
        this.leaveTransition = leaveTransition;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setOnShownCallback(Action0 onShown) {
        this.onShown = onShown;
    }

    public DrawerPojo getDrawerPojo() {
        return drawerPojo;
    }

    public void setDrawerPojo(DrawerPojo drawerPojo) {
        this.drawerPojo = drawerPojo;
    }
}
