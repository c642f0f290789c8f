/*
 * Shows an in-app review prompt at most once per 30-day window and reports the user's answer to
 * the backend through LayersApiClient. init checks and advances the stored throttle time, then
 * builds a dialog that cannot be cancelled. A positive answer sends rating 1 and opens the Play
 * review flow, falling back to the store page. A negative answer swaps in a feedback form that
 * sends rating 0, with the typed text, or with none if the form is closed. The session sent with
 * each answer comes from the supplier given at construction.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;

public class ReviewManager {
    private final String THROTTLE_PREFERENCES_KEY = "throttle-review-manager";
    private final Integer DAYS_THROTTLE_LIMIT = 30;
    private Dialog m_dialog;
    private final Activity m_activity;
    /**
     * Queried each time feedback is sent. The one-argument constructor supplies null.
     */
    private final Supplier<String> sessionGetter;

    public ReviewManager(Activity activity, Supplier<String> sessionGetter) {
        m_activity = activity;
        this.sessionGetter = sessionGetter;
    }

    public ReviewManager(Activity activity) {
        this(activity, () -> null);
    }

    /**
     * Rating 1 is sent with no text before the store review starts. The dialog is dismissed later
     * by the review flow or the store fallback.
     */
    public void handlePositiveReview() {
        sendFeedback(1, null);
        reviewOnStore();
    }

    /**
     * Needs the dialog created by init. Replacing its content drops the earlier buttons, so new
     * listeners are wired here. Send stays disabled until the input holds non-whitespace text.
     */
    public void handleNegativeReview() {
        m_dialog.setContentView(R.layout.document_review_feedback);
        final Button sendButton = m_dialog.findViewById(R.id.reviewFeedbackSend);

        sendButton.setEnabled(false);

        final TextInputEditText reviewFeedbackInput = m_dialog.findViewById(R.id.reviewFeedbackInput);

        reviewFeedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(!s.toString().trim().isEmpty());
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        sendButton.setOnClickListener(v -> {
            // The text is sent as typed, without trimming.
            sendFeedback(0, reviewFeedbackInput.getText().toString());
            m_dialog.dismiss();
        });

        final ImageButton negativeReviewCloseButton = m_dialog.findViewById(R.id.negativeReviewCloseButton);

        negativeReviewCloseButton.setOnClickListener(v -> {
            // Closing the form still records rating 0, with null feedback.
            sendFeedback(0, null);
            m_dialog.dismiss();
        });
    }

    public void init() {
        // Only show review dialog at most once every 30 days
        float previousTime = PreferencesManager.getInstance().getPreference(THROTTLE_PREFERENCES_KEY, 0.0f);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((long) previousTime);

        long currentTime = new Date().getTime();

        // Example: if the dialog was shown on day D, the stored time is D plus 30 days, and any
        // call before then returns here without creating a dialog.
        if (currentTime < cal.getTime().getTime()) {
            return;
        }

        // The next allowed time is computed from now and saved before showing, so the 30 days
        // start even if the user closes without answering.
        cal = Calendar.getInstance();

        cal.add(Calendar.DAY_OF_MONTH, DAYS_THROTTLE_LIMIT);
        PreferencesManager.getInstance().setPreference(THROTTLE_PREFERENCES_KEY, (float) cal.getTimeInMillis());

        m_dialog = new Dialog(m_activity, R.style.AppRoundedModalStyle);
        m_dialog.setCancelable(false);
        m_dialog.setCanceledOnTouchOutside(false);

        Window window = m_dialog.getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setBackgroundDrawableResource(R.drawable.rounded_modal_sheet);

        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_dialog.setContentView(R.layout.document_review);

        final Button reviewButtonPositive = m_dialog.findViewById(R.id.reviewButtonPositive);

        reviewButtonPositive.setOnClickListener(v -> handlePositiveReview());

        final Button reviewButtonNegative = m_dialog.findViewById(R.id.reviewButtonNegative);

        reviewButtonNegative.setOnClickListener(v -> handleNegativeReview());

        final ImageButton reviewCloseButton = m_dialog.findViewById(R.id.reviewCloseButton);

        // A plain close dismisses without sending any feedback.
        reviewCloseButton.setOnClickListener(v -> m_dialog.dismiss());

        m_dialog.show();
    }

    /**
     * Asks Play for review info. On success it launches the flow and dismisses the dialog when the
     * flow completes. If getting the info fails, or the launched flow fails, it opens the store
     * page instead.
     */
    private void reviewOnStore() {
        com.google.android.play.core.review.ReviewManager reviewManager = ReviewManagerFactory.create(m_activity);

        com.google.android.gms.tasks.Task<ReviewInfo> request = reviewManager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();

                com.google.android.gms.tasks.Task<Void> flow = reviewManager.launchReviewFlow(m_activity, reviewInfo);

                flow.addOnCompleteListener(task2 -> m_dialog.dismiss());
                flow.addOnFailureListener(error -> reviewByStoreUrl());
            } else {
                reviewByStoreUrl();
            }
        });
    }

    /**
     * Tries the market: scheme first. If no app handles it, it opens the web listing for the same
     * package.
     */
    private void reviewByStoreUrl() {
        final String appPackageName = m_activity.getPackageName();

        m_dialog.dismiss();

        try {
            m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * A new client, with its own auth service, is created per call, and the request runs
     * synchronously on the caller's thread.
     */
    private void sendFeedback(int rating, String feedback) {
        final LayersApiClient layersApiClient = new LayersApiClient(m_activity);
        layersApiClient.sendReviewFeedback(new LayersApiClient.ReviewFeedback(rating, feedback, sessionGetter.get()));
    }
}
