/*
 * Keeps an ordered cache of screen fragments keyed by screen id, whose last entry is the visible
 * top screen, and runs a FIFO queue of direct commands one at a time. Commands come from parsed
 * keys or ready lists. Each command's completion action removes it, fires its own callback and
 * then its batch's script callback, and starts the next command. Before a new screen loads, any
 * status bar, locale, text, image or drawer data it lacks is filled from the top screen or the
 * global resource node. Fragment transactions and drawer locks follow the transitions and drawer
 * parameters stored on each fragment.
 */
package com.allatra.libui.screenmanager;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.CollectionUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.bounce.InstantBounce;
import com.allatra.libui.LibUICore;
import com.allatra.libui.commands.CloseScreenCommand;
import com.allatra.libui.commands.CreateDrawerCommand;
import com.allatra.libui.commands.DirectCommand;
import com.allatra.libui.commands.ShowScreenCommand;
import com.allatra.libui.screen.DrawerPojo;
import com.allatra.libui.screen.ResourceNode;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ScreenPojo;
import com.allatra.libui.screen.ViewDataFragment;
import com.allatra.libui.utils.LibUIParser;
import com.allatra.libui.utils.OrderedCache;
import com.allatra.libui.utils.TransitionUtils;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.drawer.Drawer;
import com.allatra.libui.views.view.DimensionUnit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

import timber.log.Timber;

public class FragmentScreenManagerHelper implements ScreenManager {

    private final FragmentScreenManager screenManager;
    /**
     * Insertion order is the display order; the last entry is the top screen, which back, close
     * and generic commands act on.
     */
    private final OrderedCache<String, ViewDataFragment> cache = new OrderedCache<>();
    /**
     * Every fragment transaction goes through this, each call passing 500 ms.
     */
    private InstantBounce bounce = new InstantBounce();
    private ResourceNode resources = new ResourceNode();
    /**
     * Starts at 0x0, so the first configuration change with any real size passes the size check.
     */
    private Point lastScreenSize = new Point(0, 0);
    private boolean isBackEnabled = true;

    /**
     * The head stays queued while it runs and is polled only by its completion action, so a
     * non-empty queue means a chain is already executing.
     */
    private Queue<DirectCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * The callback of each batch, by the batch's last command; called after that command's own.
     */
    private Map<DirectCommand, String> batchCallbacks = new HashMap<>();

    public FragmentScreenManagerHelper(FragmentScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    /**
     * Acts only when the actual screen size differs from the last one seen; e.g. rotating from
     * 1080x1920 to 1920x1080 changes both values and the top screen's view is resized to 1920x1080
     * px, while screens below keep their size.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Point curr = UIUtils.getActualScreenSize(screenManager.getActivityContext());
        if (lastScreenSize.x == curr.x && lastScreenSize.y == curr.y) {
            return;
        }
        lastScreenSize.x = curr.x;
        lastScreenSize.y = curr.y;
        // An empty stack or a top fragment without a view still records the new size, so a later
        // change to that same size is skipped.
        if (cache.size() == 0 || cache.getLast().getView() == null) {
            return;
        }
        UIUtils.updateLayoutParams(cache.getLast().getView(),
                new DimensionUnit((float) lastScreenSize.x, "px"),
                new DimensionUnit((float) lastScreenSize.y, "px"),
                new DimensionUnit(0.0F),
                new DimensionUnit(0.0F)
        );
    }

    @Override
    public void modify(String key) {
        modify(key, null);
    }

    @Override
    public void modify(String key, @Nullable String callback) {

        // Parsing or loading may finish later; on failure the callback is not called and nothing
        // is queued.
        LibUIParser.parseOrLoadModificationCommand(key).subscribe(directCommands -> {
                    addCommands(directCommands, callback);
                }, throwable -> {
                    Assertions.fail("Can't modify screen with %s! Err: %s.", key, throwable.getMessage());
                }
        );
    }

    @Override
    public void modifyWithData(List<DirectCommand> dataList) {
        modifyWithData(dataList, null);
    }

    @Override
    public void modifyWithData(List<DirectCommand> dataList, @Nullable String callback) {
        // Ready commands skip parsing and go straight to the queue.
        addCommands(dataList, callback);
    }

    @Override
    public void show(ScreenPojo pojo) {
        Assertions.assertNonNull(pojo.screenId);
        Timber.d("show %s using %s", pojo.screenId, cache.contains(pojo.screenId) ? "cache" : "create");
        pojo.creationTime = System.currentTimeMillis();
        // A cached screen is reused with the new transitions and shown again; onShown fires right
        // away, which keeps the command queue moving.
        if (cache.contains(pojo.screenId)) {
            cache.get(pojo.screenId).setTransition(pojo.transition);
            cache.get(pojo.screenId).setLeaveTransition(pojo.leaveTransition);
            showViewDataFragment(cache.get(pojo.screenId));
            pojo.onShown.call();
        } else {
            // A new screen first inherits the data it lacks; its onShown is later handed to the
            // fragment.
            prepareBeforeLoading(pojo);
            loadAndShow(pojo);
        }
    }

    @Override
    public void close(String key, String transition, Action0 onComplete) {
        // Looked up without reordering, so the stack order is unchanged while deciding whether the
        // key is the top.
        ViewDataFragment toRemove = cache.getWithoutReordering(key);
        Timber.d("close %s fragment is %s", key, toRemove == null ? "null" : "exist");
        // Unknown keys complete at once, so a queued closeScreen does not stall the queue.
        if (toRemove == null) {
            onComplete.call();
            return;
        }
        // Screens below the top vanish instantly; only the top one uses the requested and stored
        // leave transitions.
        int[] transitions = TransitionUtils.getLeaveTransitions("instant", "instant");
        // only animate if it's the last screen
        if (cache.size() == 0 || cache.getLastKey().equals(key)) {
            transitions = TransitionUtils.getLeaveTransitions(transition, toRemove.getLeaveTransition());
        }
        // restore status bar if it's the last screen
        if (cache.getLastKey().equals(key)) {
            // The status bar comes from the screen just below, or from the global node when the
            // top is the only screen.
            restoreStatusBar(cache.size() > 1 ? cache.getWithoutReordering(cache.getKey(cache.size() - 2)) : null);
        }
        // Closing the top with a screen below: drop it from the order and show the one below by
        // replace with the leave animations, which also takes the closed fragment out of the
        // container.
        if (cache.size() > 1 && cache.getLastKey().equals(key)) {
            cache.removeLastFromOrder();
            showViewDataFragment(cache.getLast(), transitions, true);
        } else {
            removeViewDataFragment(toRemove, transitions);
        }
        cache.remove(key);
        // Completion is posted after 550 ms, longer than the 500 ms passed to bounce; new
        // Handler() needs the calling thread to have a Looper.
        new Handler().postDelayed(onComplete::call, 550L);

    }

    @Override
    public void back() {
        if (!canHandleBack())
            return;
        if (!isBackEnabled)
            return;
        // If the screen can handle back event, Do it
        if (cache.getLast().canHandleBack()) {
            cache.getLast().onBackEvent();
            return;
        }
        // else remove the last Screen
        ViewDataFragment last = cache.getLast();
        String key = cache.getLastKey();
        // Leave animations come from the top screen's own entrance and leave transitions.
        int[] transitions = TransitionUtils.getLeaveTransitions(last.getTransition(), last.getLeaveTransition());
        cache.removeLastFromOrder();
        boolean isHideTransition = TransitionUtils.isHidingTransition(last.getLeaveTransition());
        // A top screen with a hiding leave transition was itself shown by replace, so the screen
        // below is detached and must be shown again; otherwise that screen is still under the top,
        // and restoring the status bar and removing the top is enough.
        if (cache.size() > 0 && isHideTransition) {
            showViewDataFragment(cache.getLast(), transitions, true);
        } else {
            restoreStatusBar(cache.size() > 0 ? cache.getLast() : null);
            removeViewDataFragment(last, transitions);
        }
        cache.remove(key);
    }

    @Override
    public Screen getScreen(@Nullable String key) {
        // A null key means the top screen; a lookup by key keeps the order.
        return key == null ? cache.getLast() : cache.getWithoutReordering(key);
    }

    @Override
    public Activity getActivityContext() {
        return screenManager.getActivityContext();
    }

    @Override
    public Drawer getDrawer() {
        return screenManager.getDrawer();
    }

    @Override
    public ViewGroup getRoot() {
        return screenManager.getRoot();
    }

    @Override
    public ResourceNode getResourceNode() {
        return resources;
    }

    @Override
    public void notifyResourcesUpdated() {
        // Copies global images, texts and actions into each cached screen's own node, so screens
        // built earlier also get resources added after they were created.
        for (ViewDataFragment fragment : cache.values()) {
            ResourceNode node = fragment.getResourceNode();
            node.imageProvider.addResources(resources.imageProvider.getResources());
            node.textProvider.addResources(resources.textProvider.getResources());
            node.actionsManager.addActions(resources.actionsManager.getActions());
        }
    }

    @Override
    public void setBackEnabled(boolean handle) {
        isBackEnabled = handle;
    }

    public boolean canHandleBack() {
        return cache.size() > 0;
    }

    /**
     * Paired with onPause, so only a resumed activity's manager is registered and hears restart
     * notices.
     */
    public void onResume() {
        LibUICore.registerScreenManager(screenManager);
        LibCommonsCore.getFlow().addListener("onWillRestart", flowListener);
    }

    public void onPause() {
        LibUICore.unregisterScreenManager();
        LibCommonsCore.getFlow().removeListener("onWillRestart", flowListener);
    }

    public void onWillRestart() {
        // The cache is cleared first, then only the top fragment is removed from the container,
        // with silent transitions.
        if (cache.size() == 0) return;
        ViewDataFragment toRemove = cache.getLast();
        cache.clear();
        removeViewDataFragment(toRemove, TransitionUtils.getLeaveTransitions("silent", "silent"));
    }

    /**
     * Created at construction; the event's map payload is ignored.
     */
    private Action1<Map<String, Object>> flowListener = map -> onWillRestart();

    /**
     * Falls back to the global status bar when there is no adjacent screen.
     */
    private void restoreStatusBar(@Nullable ViewDataFragment adjacent) {
        UIUtils.setupStatusBar(adjacent != null ? adjacent.getResourceNode().statusBarPojo : resources.statusBarPojo);
    }

    /**
     * Fills only what the pojo leaves empty, taking it from the top screen if there is one,
     * otherwise from the global resource node.
     */
    private void prepareBeforeLoading(ScreenPojo pojo) {
        // Statusbar copy, preserving priority: current > last > global
        if (pojo.statusBarPojo == null) {
            if (cache.size() > 0)
                pojo.statusBarPojo = cache.getLast().getResourceNode().statusBarPojo;
            else
                pojo.statusBarPojo = resources.statusBarPojo;
        }
        // Locale copy, preserving priority: current > last > global
        if (TextUtils.isEmpty(pojo.locale)) {
            if (cache.size() > 0)
                pojo.locale = cache.getLast().getResourceNode().textProvider.locale;
            else
                pojo.locale = resources.textProvider.locale;
        }
        // Text copy, preserving priority: current > last > global
        if (CollectionUtils.isEmpty(pojo.localeDirectories) && CollectionUtils.isEmpty(pojo.localesData)) {
            // Text is inherited only when the pojo has neither directories nor data; the result is
            // a new HashMap, not the source map itself.
            if (cache.size() > 0)
                pojo.localesData = new HashMap<>(cache.getLast().getResourceNode().textProvider.getResources());
            else
                pojo.localesData = new HashMap<>(resources.textProvider.getResources());
        }
        // Image copy, preserving priority: current > last > global
        if (CollectionUtils.isEmpty(pojo.imageDirectories) && CollectionUtils.isEmpty(pojo.imageData)) {
            if (cache.size() > 0)
                pojo.imageData = new HashMap<>(cache.getLast().getResourceNode().imageProvider.getResources());
            else
                pojo.imageData = new HashMap<>(resources.imageProvider.getResources());
        }
        // Drawer copy
        if (pojo.inheritDrawer && pojo.drawerPojo == null) {
            if (cache.size() > 0)
                pojo.drawerPojo = cache.getLast().getDrawerPojo();
            else
                pojo.drawerPojo = getDrawer().getLast();
        }
        // A drawer without its own texts or images takes the screen's, so it resolves the same
        // keys as the screen.
        if (pojo.drawerPojo != null) {
            // Locale copy from the screen if the drawer has none
            if (CollectionUtils.isEmpty(pojo.drawerPojo.localeDirectories) && CollectionUtils.isEmpty(pojo.drawerPojo.localesData)) {
                pojo.drawerPojo.locale = pojo.locale;
                pojo.drawerPojo.localeDirectories = pojo.localeDirectories;
                pojo.drawerPojo.localesData = pojo.localesData;
            }
            // Image copy from the screen if the drawer has none
            if (CollectionUtils.isEmpty(pojo.drawerPojo.imageDirectories) && CollectionUtils.isEmpty(pojo.drawerPojo.imageData)) {
                pojo.drawerPojo.imageDirectories = pojo.imageDirectories;
                pojo.drawerPojo.imageData = pojo.imageData;
            }
        }
    }

    private void loadAndShow(ScreenPojo pojo) {
        // The four sources are combined into one ScreenDataPojo; values already present are
        // wrapped with just, and only missing ones are parsed or loaded. Texts load from
        // directories only when directories are given; otherwise localesData, possibly inherited,
        // passes through.
        Observable.zip(
                pojo.screenData == null ? LibUIParser.parseOrLoadViewData(pojo.screenStr) : Observable.just(pojo.screenData),
                pojo.actionsData == null ? LibUIParser.parseOrLoadActions(pojo.actionsStr) : Observable.just(pojo.actionsData),
                CollectionUtils.isEmpty(pojo.localeDirectories) ? Observable.just(pojo.localesData) : LibUIParser.loadTextResources(pojo.locale, pojo.localeDirectories),
                CollectionUtils.isEmpty(pojo.imageDirectories) ? Observable.just(pojo.imageData) : LibUIParser.mapImageResources(pojo.imageDirectories),
                ScreenDataPojo::new
        ).subscribe(screenDataPojo -> {
            pojo.screenData = screenDataPojo.viewData;
            pojo.actionsData = screenDataPojo.actionMap;
            pojo.localesData = screenDataPojo.localeMap;
            pojo.imageData = screenDataPojo.imageMap;
            showViewData(pojo);
        }, throwable -> {
            // onShown is still called on failure, so the command queue continues even though no
            // screen appeared.
            Assertions.fail("Can't load screen %s! Err: %s.", pojo.screenId, throwable.getMessage());
            pojo.onShown.call();
        });
    }

    private void applyDrawerParams(DrawerPojo params) {
        // A screen with drawer parameters unlocks the drawer and rebuilds it; a screen without
        // them locks it against opening and modification.
        if (params != null) {
            getDrawer().lockForModify(false);
            getDrawer().unlock();
            getDrawer().buildWith(params, () -> {
            });
        } else {
            getDrawer().lock();
            getDrawer().lockForModify(true);
        }
    }

    private void showViewData(ScreenPojo pojo) {
        // The new fragment owns its resource node, filled from the prepared pojo.
        ViewDataFragment fragment = new ViewDataFragment();
        fragment.setName(pojo.screenId);
        fragment.setViewData(pojo.screenData);
        fragment.getResourceNode().actionsManager.addActions(pojo.actionsData);
        fragment.getResourceNode().textProvider.addResources(pojo.localesData);
        fragment.getResourceNode().textProvider.locale = pojo.locale;
        fragment.getResourceNode().imageProvider.addResources(pojo.imageData);
        fragment.getResourceNode().statusBarPojo = pojo.statusBarPojo;
        fragment.setTransition(pojo.transition);
        fragment.setLeaveTransition(pojo.leaveTransition);
        fragment.setCreationTime(pojo.creationTime);
        // onShown goes to the fragment, so completion follows the fragment's own display, not the
        // end of loading.
        fragment.setOnShownCallback(pojo.onShown);
        fragment.setOnBackCallback(pojo.backReactions);
        if (pojo.rootColor != null) {
            fragment.getRoot().bgColor = pojo.rootColor;
        }
        fragment.setDrawerPojo(pojo.drawerPojo);
        // Cached before the transaction, so getScreen and later commands reach it at once.
        cache.put(pojo.screenId, fragment);
        showViewDataFragment(fragment);
    }

    private void showViewDataFragment(ViewDataFragment fragment) {
        showViewDataFragment(fragment,
                TransitionUtils.getEntranceTransitions(fragment.getTransition(), fragment.getLeaveTransition()),
                TransitionUtils.isHidingTransition(fragment.getLeaveTransition())
        );
    }

    private void showViewDataFragment(ViewDataFragment fragment, int[] transition, boolean isHideTransition) {
        // Root and drawer are set up at once; only the transaction goes through bounce.
        TransitionUtils.resetRoot(fragment);
        applyDrawerParams(fragment.getDrawerPojo());
        bounce.call(() -> {
            UIUtils.hideKeyboardForced(getRoot());
            FragmentTransaction transaction = screenManager.getFragmentManager().beginTransaction();
            // Index 0 is the enter animation and index 1 the exit animation.
            transaction.setCustomAnimations(transition[0], transition[1]);
            if (isHideTransition) {
                // Replace detaches the fragments already in the container, so the screen below
                // must be shown again when this one leaves.
                transaction.replace(screenManager.getFragmentRootId(), fragment);
            } else {
                transaction.add(screenManager.getFragmentRootId(), fragment);
            }
            // Allowed after state is saved, though the transaction is lost if the activity is
            // later restored.
            transaction.commitAllowingStateLoss();
        }, 500L);
    }

    private void removeViewDataFragment(ViewDataFragment fragment, int[] transition) {
        bounce.call(() -> {
            UIUtils.hideKeyboardForced(getRoot());
            screenManager.getFragmentManager().beginTransaction()
                    .setCustomAnimations(transition[0], transition[1])
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }, 500L);
    }

    private void createDrawer(CreateDrawerCommand command, Action0 onComplete) {
        // onComplete goes to the drawer build, so the queue advances once the drawer is built.
        screenManager.getDrawer().buildWith(command, onComplete);
        screenManager.getDrawer().lockForModify(false);
        screenManager.getDrawer().unlock();
        if (cache.size() == 0) return;
        // Stored as the top screen's drawer parameters, so showing that screen again rebuilds this
        // drawer; with no screens the drawer is only built.
        cache.getLast().setDrawerPojo(command);
    }

    private void addCommands(List<DirectCommand> dataList, @Nullable String callback) {
        // Read before adding: only a queue that was empty starts execution; otherwise the running
        // chain reaches the new commands.
        boolean needExecute = commandQueue.isEmpty();
        // An empty batch (e.g. of unknown commands only) is done at once.
        if (dataList == null || dataList.isEmpty()) {
            LibCommonsCore.getJSEngineCore().callJSFunc(callback);
            return;
        }
        // The batch callback goes with the last command, so it fires after the whole batch
        // completes.
        batchCallbacks.put(CollectionUtils.getLast(dataList), callback);
        commandQueue.addAll(dataList);
        if (needExecute) {
            executeCommands();
        }
    }

    private void executeCommands() {
        if (commandQueue.isEmpty()) {
            return;
        }
        // Peeked, not polled, so the queue stays non-empty while the command runs and addCommands
        // does not start a second chain.
        DirectCommand command = commandQueue.peek();
        // Each handler has to call this once: it polls the finished command, fires that command's
        // callback, then any batch callback, and recurses into the next command.
        Action0 onComplete = () -> {
            DirectCommand done = commandQueue.poll();
            String callback = done.getCallback();
            if (callback != null) {
                LibCommonsCore.getJSEngineCore().callJSFunc(callback);
            }
            String batchCallback = batchCallbacks.remove(done);
            if (batchCallback != null) {
                LibCommonsCore.getJSEngineCore().callJSFunc(batchCallback);
            }
            executeCommands();
        };
        Timber.d("executing command %s", command.getType());
        // Screen and drawer commands are handled here; any other type goes to the top screen.
        switch (command.getType()) {
            case "showScreen":
                show(new ScreenPojo((ShowScreenCommand) command, onComplete));
                break;
            case "closeScreen":
                CloseScreenCommand closeSCommand = (CloseScreenCommand) command;
                close(closeSCommand.screenId, closeSCommand.transition, onComplete);
                break;
            case "createDrawer":
                createDrawer((CreateDrawerCommand) command, onComplete);
                break;
            default:
                // With no screen, the command is skipped and completed, so later commands still
                // run.
                if (cache.size() == 0) {
                    Timber.w("Can't execute command %s! No screen to execute.", command.getType());
                    onComplete.call();
                    break;
                }
                cache.getLast().onCommandReceived(command, onComplete);
        }
    }

}
