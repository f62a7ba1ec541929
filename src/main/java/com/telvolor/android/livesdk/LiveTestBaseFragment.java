/*
 * Runs a test session from a button and shows its progress and outcome in one of four panel
 * states: title, in progress, success or failure. A tap calls startTestMeeting, which asks the
 * LiveSDK singleton to start a test session unless one is already starting, then switches to the
 * in-progress panels. The listener records the elapsed time, and on failure the cause, before
 * switching to the result state. setViewState hides every panel and then shows the ones for the
 * new state. The state, elapsed time and failure are saved to the Bundle and restored in
 * onActivityCreated after all views are looked up.
 */
package com.telvolor.android.livesdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Date;
import java.util.Locale;

public class LiveTestBaseFragment extends Fragment {

  private View titleView;
  private View inProgressView;
  private View resultView;
  private View resultSuccessView;
  private View resultFailureView;
  private View timeElapsedView;

  private ViewState viewState;
  /**
   * Boxed so that null can mean no request has been timed yet; the elapsed-time row is shown only
   * when this is non-null.
   */
  private Long requestTimeMs;

  /**
   * Set by onFailure before the switch to RESULT_FAILURE, then read when that state is drawn and
   * when state is saved.
   */
  private LiveSDKException failure;

  private Button startTestSessionB;
  private TextView resultTv;
  private TextView resultFailureTv;
  private TextView resultFailureCodeTv;
  private TextView resultTitleTv;
  private TextView resultFailureTitleTv;
  private TextView timeElapsedMsTv;

  /**
   * Bundle keys shared by onSaveInstanceState and onActivityCreated; the two must use the same
   * keys.
   */
  private static final String VIEW_STATE = "viewState";
  private static final String FAILURE = "failure";
  private static final String REQUEST_TIME = "requestTime";

  public static LiveTestBaseFragment newInstance() {
    LiveTestBaseFragment fragment = new LiveTestBaseFragment();
    // A retained instance keeps its fields across activity recreation, so a pending listener still
    // updates this same object.
    fragment.setRetainInstance(true);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(
    LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_live_test_base, container, false);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Every lookup must finish before setViewState runs below, because it changes the visibility
    // of every panel.
    titleView = getView().findViewById(R.id.testBaseInitialDialog);
    inProgressView = getView().findViewById(R.id.testBaseLoading);
    resultView = getView().findViewById(R.id.testBaseResult);
    resultSuccessView = getView().findViewById(R.id.testBaseResultSuccess);
    resultFailureView = getView().findViewById(R.id.testBaseResultFailure);
    timeElapsedView = getView().findViewById(R.id.testBaseTimeElapsed);

    startTestSessionB = getView().findViewById(R.id.startTestSessionB);
    startTestSessionB.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Null name and locale make startTestMeeting fall back to "Testing" and the device's
          // default locale.
          startTestMeeting(null, null);
        }
      });

    resultTv = getView().findViewById(R.id.resultTv);
    resultFailureTv = getView().findViewById(R.id.resultFailureTv);
    resultFailureCodeTv = getView().findViewById(R.id.resultFailureCodeTv);

    resultTitleTv = getView().findViewById(R.id.resultTitleTv);
    resultFailureTitleTv = getView().findViewById(R.id.resultFailureTitleTv);
    timeElapsedMsTv = getView().findViewById(R.id.timeElapsedMsTv);

    // The elapsed time and the failure are read back only when a saved view state exists;
    // otherwise the screen starts at TITLE.
    if (savedInstanceState != null) {
      ViewState savedViewState = (ViewState) savedInstanceState.getSerializable(VIEW_STATE);
      if (savedViewState == null) {
        setViewState(ViewState.TITLE);
      } else {
        requestTimeMs = savedInstanceState.getLong(REQUEST_TIME);
        failure = (LiveSDKException) savedInstanceState.getSerializable(FAILURE);
        setViewState(savedViewState);
      }
    } else {
      setViewState(ViewState.TITLE);
    }
  }

  private void setViewState(ViewState viewState) {
    // A result that comes after the screen was left has no screen to show it.
    if (!isAdded()) return;
    // Stored only after the isAdded check, so onSaveInstanceState saves the state that was last
    // actually shown.
    this.viewState = viewState;

    // Hiding everything first lets each case turn on only its own panels, so moving from failure
    // to success leaves no failure panel showing.
    titleView.setVisibility(View.GONE);
    inProgressView.setVisibility(View.GONE);
    resultView.setVisibility(View.GONE);
    resultSuccessView.setVisibility(View.GONE);
    resultFailureView.setVisibility(View.GONE);
    timeElapsedView.setVisibility(View.GONE);

    switch (viewState) {
      case TITLE:
        titleView.setVisibility(View.VISIBLE);
        break;
      case IN_PROGRESS:
        inProgressView.setVisibility(View.VISIBLE);
        break;
      case RESULT_SUCCESS:
        resultTitleTv.setText(R.string.start_session_success_title);
        resultTv.setText(R.string.start_session_success);
        resultView.setVisibility(View.VISIBLE);
        resultSuccessView.setVisibility(View.VISIBLE);

        // The text is the prefix string followed by the number and "ms", so 350 is shown as the
        // prefix then "350ms".
        if (requestTimeMs != null) {
          timeElapsedMsTv.setText(
            getString(R.string.test_base_time_elapsed_pre) + requestTimeMs + "ms");
          timeElapsedView.setVisibility(View.VISIBLE);
        }
        break;
      case RESULT_FAILURE:
        String title;
        String value = "";
        // This switch has only a default branch, so every failure code gets the same default title
        // and description.
        switch (failure.getCode()) {
          default:
            title = getString(R.string.video_test_fail_default_title);
            value = getString(R.string.video_test_fail_default_desc);
        }

        // The code line holds the failure's toString, then the literal "20" and the cause's
        // toString when there is a cause.
        String code = "";
        if (failure != null) {
          code += String.valueOf(failure.toString());
        }
        if (failure.getCause() != null) {
          code += "20" + String.valueOf(failure.getCause().toString());
        }

        resultFailureTitleTv.setText(title);
        resultFailureTv.setText(value);
        resultFailureCodeTv.setText(code);
        resultView.setVisibility(View.VISIBLE);
        resultFailureView.setVisibility(View.VISIBLE);

        if (requestTimeMs != null) {
          timeElapsedMsTv.setText(
            getString(R.string.test_base_time_elapsed_pre) + requestTimeMs + "ms");
          timeElapsedView.setVisibility(View.VISIBLE);
        }
        break;
    }
  }

  private void startTestMeeting(@Nullable String name, @Nullable Locale locale) {
    // Returns without any change of state while the SDK reports a start in progress, so repeated
    // taps send no second request.
    if (LiveSDK.getInstance().isStartingSession()) return;

    setViewState(ViewState.IN_PROGRESS);

    String sessionName = (name != null) ? name : "Testing";
    final Locale localeToUse = (locale != null) ? locale : Locale.getDefault();

    // Held in a final local, so each listener measures from the start of its own request.
    final long startTimeMs = new Date().getTime();
    LiveSDK.getInstance()
      .startTestSession(
        sessionName,
        localeToUse,
        new LiveSDKResultListener<Void>() {
          @Override
          public void onSuccess(@NonNull Void aVoid) {
            // The elapsed time is computed before the state changes, so the result panel can show
            // it.
            calculateTimeElapsed(startTimeMs);
            setViewState(ViewState.RESULT_SUCCESS);
          }

          @Override
          public void onFailure(@NonNull LiveSDKException cause) {
            // Stored before switching state, because drawing RESULT_FAILURE reads this field.
            failure = cause;
            calculateTimeElapsed(startTimeMs);
            setViewState(ViewState.RESULT_FAILURE);
          }
        });
  }

  /**
   * Uses wall-clock time from Date; for example, a start of 1000 and an end of 1350 store 350 ms.
   */
  private void calculateTimeElapsed(long startTimeMs) {
    long endTimeMs = new Date().getTime();
    requestTimeMs = endTimeMs - startTimeMs;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved even while viewState is still null; on restore, a null value leads to TITLE.
    outState.putSerializable(VIEW_STATE, viewState);

    // The time and the failure keys are written only when they hold values.
    if (requestTimeMs != null) {
      outState.putLong(REQUEST_TIME, requestTimeMs);
    }

    if (failure != null) {
      outState.putSerializable(FAILURE, failure);
    }
  }

  /**
   * Java enums are Serializable, which lets putSerializable and getSerializable carry this value
   * through the Bundle.
   */
  private enum ViewState {
    TITLE,
    IN_PROGRESS,
    RESULT_SUCCESS,
    RESULT_FAILURE
  }
}
