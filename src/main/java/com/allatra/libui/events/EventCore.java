/*
 * Connects declarative reactions to concrete view callbacks, keyed by event-type string.
 * applyIfAble first clears every listener of the given type on the view and then attaches one
 * listener per reaction, so re-applying replaces handlers instead of stacking them.
 * applyReactionIfAble and removeAllReactions are mirror switches: each event type maps to a view
 * class and an add/clear pair on it. Each listener packs its callback data into a map before
 * calling Reaction.onViewEvent. Types without a case reach the default branch and Assertions.fail.
 */
package com.allatra.libui.events;

import static com.allatra.libui.events.EventType.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.bounce.Bounce;
import com.allatra.commons.utils.bounce.IgnoreBounce;
import com.allatra.libui.animation.AnimatorFinishListener;
import com.allatra.libui.animation.AnimatorStartListener;
import com.allatra.libui.commands.Reaction;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.calendar.DateSelector;
import com.allatra.libui.views.checkbox.CheckBox;
import com.allatra.libui.views.lottie.LottieView;
import com.allatra.libui.views.recycler.GestureRecyclerView;
import com.allatra.libui.views.scroll.Scrollable;
import com.allatra.libui.views.selectors.Selector;
import com.allatra.libui.views.text.IEditText;
import com.allatra.libui.views.text.PercentEditText;
import com.allatra.libui.views.text.PercentTextView;
import com.allatra.libui.views.video.ExoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCore {
    /**
     * One instance is shared by all views and is passed both when adding and when clearing, so
     * getClickListenerProxy always receives the same argument.
     */
    private final Bounce clickBounce = new IgnoreBounce();

    /**
     * Visits what UIUtils.iterateChildren yields for the view and tells each EventTumbler to stop
     * reporting; other views are skipped and no listeners are removed here.
     */
    public void disableReporting(View view) {
        UIUtils.iterateChildren(view, child -> {
            if (child instanceof EventTumbler) {
                ((EventTumbler) child).disableReporting();
            }
        });
    }

    /**
     * Counterpart of disableReporting over the same traversal, so the two calls can be paired.
     */
    public void enableReporting(View view) {
        UIUtils.iterateChildren(view, child -> {
            if (child instanceof EventTumbler) {
                ((EventTumbler) child).enableReporting();
            }
        });
    }

    public void applyIfAble(View view, @EventType String eventType, List<Reaction> reactions) {
        // Clearing first means a repeated call with the same list still leaves one listener per
        // reaction; an empty list just removes all handlers of this type. For an unknown type the
        // failure comes from this clearing step, before anything is added.
        removeAllReactions(view, eventType);

        for (Reaction reaction : reactions) {
            applyIfAble(view, eventType, reaction);
        }
    }

    /**
     * Unlike the list form, this adds on top of existing listeners without clearing them.
     */
    public void applyIfAble(View view, @EventType String eventType, Reaction reaction) {
        applyReactionIfAble(view, reaction, eventType);
    }

    /**
     * Each typed case calls Assertions.assertInstanceOf and returns when it yields true, so the
     * cast below runs only after it returns false. Swipe, click and long click skip the check
     * because UIUtils supplies their proxies for any view.
     */
    public void applyReactionIfAble(View child, Reaction reaction, @EventType String type) {
        switch (type) {
            case EventTypeSelected: {
                if (Assertions.assertInstanceOf(child, Selector.class)) return;
                Selector selector = (Selector) child;
                // Payload keys are "index" and "value", as handed over by the selector.
                selector.addSelectionListener((index, data) -> {
                    Map<String, Object> params = new HashMap<>();
                    params.put("index", index);
                    params.put("value", data);
                    reaction.onViewEvent(child, type, params);
                });
                break;
            }

            case EventTypeSwipe: {
                // The "direction" value is passed through exactly as the swipe detector reports
                // it.
                UIUtils.getOnTouchProxy(child).getSwipe()
                        .addListener(data -> {
                            Map<String, Object> params = new HashMap<>();
                            params.put("direction", data);
                            reaction.onViewEvent(child, type, params);
                        });
                break;
            }

            case EventTypeCheck: {
                if (Assertions.assertInstanceOf(child, CheckBox.class)) return;
                CheckBox checkbox = (CheckBox) child;
                checkbox.addCheckDidChangeListener((c, checked) -> {
                    Map<String, Object> data = new HashMap<>();
                    data.put("checked", checked);
                    reaction.onViewEvent(child, type, data);
                });
                break;
            }

            case EventTypeClick: {
                // The reaction receives the view that the proxy passes in, not the captured child.
                UIUtils.getClickListenerProxy(child, clickBounce)
                        .addListener(view -> reaction.onViewEvent(view, type, null));
                break;
            }

            case EventTypeLongClick: {
                // Returns true to the proxy, the value Android's long-click contract uses to mark
                // the event consumed.
                UIUtils.getLongClickListenerProxy(child).addListener(view -> {
                    reaction.onViewEvent(view, type, null);
                    return true;
                });
                break;
            }

            case EventTypeScrollEnd: {
                if (Assertions.assertInstanceOf(child, Scrollable.class)) return;
                Scrollable scrollable = (Scrollable) child;
                scrollable.getScrollEventHelper()
                        .addOnScrollEndListener(() -> reaction.onViewEvent(child, type, scrollable.getScrollStateMap()));
                break;
            }

            case EventTypeScrollStart: {
                if (Assertions.assertInstanceOf(child, Scrollable.class)) return;
                Scrollable scrollable = (Scrollable) child;
                scrollable.getScrollEventHelper()
                        .addOnScrollStartListener(() -> reaction.onViewEvent(child, type, scrollable.getScrollStateMap()));
                break;
            }

            case EventTypeKeyboardClosed: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                // The listener sits on the inner PercentEditText, while the reaction still reports
                // the wrapping child view.
                PercentEditText me = ((IEditText) child).getPercentEditText();
                me.getPercentEditText().addOnKeyboardClosed(() -> {
                    Map<String, Object> data = new HashMap<>();
                    // The text is read when the keyboard closes, so it carries the final input.
                    data.put("text", me.getText().toString());
                    reaction.onViewEvent(child, type, data);
                });
                break;
            }

            case EventTypeOnDone: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                PercentEditText me = ((IEditText) child).getPercentEditText();
                // Switches the keyboard's action button to Done, the action this listener reports.
                me.setImeOptions(EditorInfo.IME_ACTION_DONE);

                me.addOnEditorActionListener((v, actionId, event) -> {
                    // IME_NULL arrives for a hardware Enter key, so those calls are ignored. Both
                    // paths return false, so the action is not marked as handled.
                    if (actionId == EditorInfo.IME_NULL) return false;

                    reaction.onViewEvent(child, type, null);
                    return false;
                });
                break;
            }

            case EventTypeKeyPressed: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                PercentEditText me = ((IEditText) child).getPercentEditText();
                me.setOnKeyPressed(key -> {
                    Map<String, Object> data = new HashMap<>();
                    data.put("key", key);
                    reaction.onViewEvent(child, type, data);
                });
                break;
            }

            case EventTypeFocused: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                PercentEditText me = ((IEditText) child).getPercentEditText();
                UIUtils.getFocusProxy(me).addListener((view, focus) -> {
                    // Losing focus is ignored; only gaining focus reaches the reaction.
                    if (focus) reaction.onViewEvent(child, type, null);
                });
                break;
            }

            case EventTypeTextChanged: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                PercentEditText me = ((IEditText) child).getPercentEditText();
                me.addInputChangedListener(data -> {
                    Map<String, Object> dataRef = new HashMap<>();
                    dataRef.put("text", data);
                    reaction.onViewEvent(child, type, dataRef);
                });
                break;
            }

            case EventTypeLinkClick: {
                if (Assertions.assertInstanceOf(child, PercentTextView.class)) return;

                PercentTextView me = (PercentTextView) child;
                me.addLinkListeners(link -> {
                    Map<String, Object> data = new HashMap<>();
                    data.put("link", link);
                    reaction.onViewEvent(child, type, data);
                });
                break;
            }

            case EventTypeListItemClick: {
                if (Assertions.assertInstanceOf(child, GestureRecyclerView.class)) return;

                GestureRecyclerView me = (GestureRecyclerView) child;

                me.addItemClickListener((view, positions) -> {
                    Map<String, Object> params = new HashMap<>();
                    // Positions are converted with StorageUtils.toJson before they are stored, and
                    // the reaction gets the clicked item view rather than the recycler.
                    params.put("position", StorageUtils.toJson(positions, int[].class));
                    reaction.onViewEvent(view, type, params);
                });
                break;
            }

            case EventTypeDatePicked: {
                if (Assertions.assertInstanceOf(child, DateSelector.class)) return;

                DateSelector me = (DateSelector) child;
                me.addSelectionListener(date -> {
                    Map<String, Object> params = new HashMap<>();
                    params.put("date", date);
                    reaction.onViewEvent(child, type, params);
                });
                break;
            }

            case EventTypeAnimationStart: {
                if (Assertions.assertInstanceOf(child, LottieView.class)) return;

                LottieView me = (LottieView) child;
                me.addAnimatorListener(new AnimatorStartListener(animation -> {
                    reaction.onViewEvent(child, type, null);
                }));
                break;
            }

            case EventTypeAnimationEnd: {
                if (Assertions.assertInstanceOf(child, LottieView.class)) return;

                LottieView me = (LottieView) child;
                me.addAnimatorListener(new AnimatorFinishListener(animation -> {
                    reaction.onViewEvent(child, type, null);
                }));
                break;
            }

            // A default placed mid-switch is still taken only when no case matches, so the video
            // cases below are reached normally. The declared onBack, onCallFunc and undefined
            // types land here too.
            default: {
                Assertions.fail("Unknown event %s!", type);
                break;
            }

            case EventTypeVideoProgressChanged: {
                if (Assertions.assertInstanceOf(child, ExoView.class)) return;

                ExoView me = (ExoView) child;
                // "time" and "total" carry the player's current and total values unchanged.
                me.addVideoProgressListener((currentTime, totalTime) -> {
                    Map<String, Object> params = new HashMap<>();
                    params.put("time", currentTime);
                    params.put("total", totalTime);
                    reaction.onViewEvent(child, type, params);
                });
                break;
            }

            case EventTypeVideoLoaded: {
                if (Assertions.assertInstanceOf(child, ExoView.class)) return;

                ExoView me = (ExoView) child;
                me.addVideoLoadedListener(totalTime -> {
                    Map<String, Object> params = new HashMap<>();
                    params.put("total", totalTime);
                    reaction.onViewEvent(child, type, params);
                });
                break;
            }

            case EventTypeVideoEnd: {
                if (Assertions.assertInstanceOf(child, ExoView.class)) return;

                ExoView me = (ExoView) child;
                me.addVideoEndListener(() -> reaction.onViewEvent(child, type, null));
                break;
            }
        }
    }

    @SuppressWarnings("ALL")
    public void removeAllReactions(View child, @EventType String type) {
        switch (type) {
            case EventTypeSelected: {
                if (Assertions.assertInstanceOf(child, Selector.class)) return;
                Selector selector = (Selector) child;

                selector.clearListeners();
                break;
            }

            case EventTypeSwipe: {
                UIUtils.getOnTouchProxy(child).getSwipe().clearListeners();
                break;
            }

            case EventTypeCheck: {
                if (Assertions.assertInstanceOf(child, CheckBox.class)) return;
                CheckBox checkbox = (CheckBox) child;
                checkbox.clearDidChangeListeners();
                break;
            }

            case EventTypeClick: {
                UIUtils.getClickListenerProxy(child, clickBounce).clear();
                break;
            }

            case EventTypeLongClick: {
                UIUtils.getLongClickListenerProxy(child).clear();
                break;
            }

            case EventTypeScrollEnd: {
                if (Assertions.assertInstanceOf(child, Scrollable.class)) return;
                Scrollable scrollable = (Scrollable) child;

                scrollable.getScrollEventHelper().clearScrollEndListeners();
                break;
            }

            case EventTypeScrollStart: {
                if (Assertions.assertInstanceOf(child, Scrollable.class)) return;
                Scrollable scrollable = (Scrollable) child;

                scrollable.getScrollEventHelper().clearScrollStartListeners();
                break;
            }

            case EventTypeKeyboardClosed: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                PercentEditText me = ((IEditText) child).getPercentEditText();
                me.clearOnKeyboardClosed();
                break;
            }

            case EventTypeOnDone: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                PercentEditText me = ((IEditText) child).getPercentEditText();
                me.clearActionListeners();
                break;
            }

            case EventTypeKeyPressed: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                PercentEditText me = ((IEditText) child).getPercentEditText();
                // Key presses use a setter rather than an add/clear pair, so passing null is how
                // this type is detached.
                me.setOnKeyPressed(null);
                break;
            }

            case EventTypeFocused: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                PercentEditText me = ((IEditText) child).getPercentEditText();
                // The focus proxy is looked up on the inner edit text, the same object the apply
                // branch attached to.
                UIUtils.getFocusProxy(me).clear();
                break;
            }

            case EventTypeTextChanged: {
                if (Assertions.assertInstanceOf(child, IEditText.class)) return;

                PercentEditText me = ((IEditText) child).getPercentEditText();
                me.addInputChangedListener(null);
                break;
            }

            case EventTypeLinkClick: {
                if (Assertions.assertInstanceOf(child, PercentTextView.class)) return;

                PercentTextView me = (PercentTextView) child;
                me.clearLinkListeners();
                break;
            }

            case EventTypeListItemClick: {
                if (Assertions.assertInstanceOf(child, GestureRecyclerView.class)) return;

                GestureRecyclerView me = (GestureRecyclerView) child;
                me.clearItemClickListeners();
                break;
            }

            case EventTypeDatePicked: {
                if (Assertions.assertInstanceOf(child, DateSelector.class)) return;

                DateSelector me = (DateSelector) child;
                me.clearListeners();
                break;
            }

            case EventTypeAnimationStart: {
                if (Assertions.assertInstanceOf(child, LottieView.class)) return;

                LottieView me = (LottieView) child;
                me.clearStartListeners();
                break;
            }

            case EventTypeAnimationEnd: {
                if (Assertions.assertInstanceOf(child, LottieView.class)) return;

                LottieView me = (LottieView) child;
                me.clearFinishListeners();
                break;
            }

            // Unknown types fail here as well, and because applyIfAble clears first, this is where
            // such a call stops.
            default: {
                Assertions.fail("Unknown event %s!", type);
                break;
            }

            case EventTypeVideoProgressChanged: {
                if (Assertions.assertInstanceOf(child, ExoView.class)) return;

                ExoView me = (ExoView) child;
                me.clearVideoProgressListeners();
                break;
            }

            case EventTypeVideoLoaded: {
                if (Assertions.assertInstanceOf(child, ExoView.class)) return;

                ExoView me = (ExoView) child;
                me.clearVideoLoadedListeners();
                break;
            }

            case EventTypeVideoEnd: {
                if (Assertions.assertInstanceOf(child, ExoView.class)) return;

                ExoView me = (ExoView) child;
                me.clearVideoEndListeners();
                break;
            }
        }
    }
}
