package de.alderix.apps.rebuild;

import android.content.Context;
import android.text.TextUtils;

import io.sentry.ITransportFactory;
import io.sentry.RequestDetails;
import io.sentry.SentryOptions;
import io.sentry.transport.AsyncHttpTransport;
import io.sentry.transport.ITransport;
import io.sentry.transport.RateLimiter;
import io.sentry.util.Objects;

import java.util.HashMap;
import java.util.Map;

public class OmSentryTransportFactory implements ITransportFactory {

    private final Context context;
    private final MainActivity mainActivity;

    public OmSentryTransportFactory(final Context context, final MainActivity mainActivity) {
        this.context = context;
        this.mainActivity = mainActivity;
    }

    @Override
    public ITransport create(final SentryOptions options, final RequestDetails requestDetails) {
        Objects.requireNonNull(options, "options is required");
        Objects.requireNonNull(requestDetails, "requestDetails is required");
        // SentryAndroid puts its own gate in after the options callback, so the app's gate goes in here
        options.setTransportGate(new OmSentryTransportGate(context));

        final String currentStoreCode = mainActivity.tabManager.getCurrentStoreCode();

        if (TextUtils.isEmpty(currentStoreCode)) {
            return new AsyncHttpTransport(options, new RateLimiter(options), options.getTransportGate(), requestDetails);
        } else {
            // patch the url of the sentry transport so the error reports will be sent to
            // the corresponding server of the current storecode
            String patchedUrl = OmUtil.replaceStoreCodeInUrl(context.getResources().getString(R.string.tab_0_url_profile_pattern), currentStoreCode)
                    + "/error/reporting/reportingAndroid";

            // add custom "User-Agent" header to http request
            String oldUserAgent = requestDetails.getHeaders().get("User-Agent");
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", oldUserAgent + " " + OmUtil.getCustomUserAgent(context));

            RequestDetails patchedRequestDetails = new RequestDetails(patchedUrl, headers);

            return new AsyncHttpTransport(options, new RateLimiter(options), options.getTransportGate(), patchedRequestDetails);
        }
    }
}
