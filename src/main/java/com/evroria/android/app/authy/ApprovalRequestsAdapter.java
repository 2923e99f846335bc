/*
 * Shows push-authentication approval requests in a RecyclerView: one header row for device pairing
 * status, then one row per request. setApprovalRequests keeps only requests linked to this device
 * and sorts them. Adapter positions are shifted by one for the header, and getItem undoes that
 * shift. Row buttons and header taps are forwarded to the ApprovalRequestSelectedListener passed
 * to the constructor. setApprovalRequests does not notify the RecyclerView, so the caller must do
 * that after setting a new list.
 */
package com.evroria.android.app.authy;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evroria.android.Application;
import com.evroria.android.app.R;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.TimeFormattingUtils;
import com.evroria.android.util.UserInfoManager;
import com.evroria.android.util.Utility;
import com.twilio.auth.external.ApprovalRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ApprovalRequestsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for position 0, the pairing header; every other position uses TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * The filtered, sorted requests; the item at index i appears at adapter position i + 1.
     * setApprovalRequests replaces this list rather than changing it.
     */
    private List<ApprovalRequest> approvalRequests = new ArrayList<>();
    final LayoutInflater layoutInflater;

    private ApprovalRequestSelectedListener mSelectedListener;

    /**
     * Holds one request row: the status label or the approve/deny buttons, the message, location,
     * age and a divider.
     */
    public class ApprovalRequestViewHolder extends RecyclerView.ViewHolder {
        View container;
        View approveDeny;
        TextView transactionStatus;
        TextView transactionMessage;
        TextView transactionIP;
        TextView transactionTime;
        View deny;
        View approve;
        TextView transactionDot;
        View transactionDivider;

        public ApprovalRequestViewHolder(View itemView) {
            super(itemView);
            container = itemView;

            approveDeny = itemView.findViewById(R.id.approveDenyLayout);
            transactionStatus = itemView.findViewById(R.id.transactionStatus);
            transactionMessage = itemView.findViewById(R.id.transactionMessage);
            transactionIP = itemView.findViewById(R.id.transactionIP);
            transactionTime = itemView.findViewById(R.id.transactionTime);
            deny = itemView.findViewById(R.id.denyLayout);
            approve = itemView.findViewById(R.id.approveLayout);
            transactionDot = itemView.findViewById(R.id.transactionDot);
            transactionDivider = itemView.findViewById(R.id.transactionDivider);
        }
    }

    /**
     * Holds the header row: pairing status, an optional action to pair with the current account,
     * and an info tap target.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        View registerUserLayout;
        TextView deviceStatusTitle;
        TextView registerToUser;
        View questionLayout;
        View transactionDivider;

        public HeaderViewHolder(View view) {
            super(view);
            registerUserLayout = view.findViewById(R.id.registerUserLayout);
            deviceStatusTitle = view.findViewById(R.id.deviceStatusTitle);
            registerToUser = view.findViewById(R.id.registerToUser);
            questionLayout = view.findViewById(R.id.questionLayout);
            transactionDivider = view.findViewById(R.id.transactionDivider);
        }
    }

    public ApprovalRequestsAdapter(Context context, ApprovalRequestSelectedListener selectedListener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.mSelectedListener = selectedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = layoutInflater.inflate(R.layout.approval_request_list_item, parent, false);
            return new ApprovalRequestViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            View view = layoutInflater.inflate(R.layout.approval_request_list_header_item, parent, false);
            return new HeaderViewHolder(view);
        }

        // Reached only for a view type other than the two that getItemViewType returns.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Header branch. It returns early, so the request-row code below only ever receives an
        // ApprovalRequestViewHolder.
        if (viewHolder instanceof HeaderViewHolder) {
            // Stays empty when no user is signed in; the formatted strings and onShowInfo then
            // receive this empty name.
            String userName = "";
            if (UserInfoManager.getInstance().getUser() != null) {
                userName = UserInfoManager.getInstance().getUser().getUserName();
            }
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            // When the stored OneTouch status equals REGISTERED_POSSIBLE, the header names the
            // user and shows the pair-to-this-account action. In any other state it shows the
            // plain paired title and hides that action.
            if (AuthManager.getOneTouchDeviceStatus(Application.getAppContext()) == OneTouchRegistrationStatus.REGISTERED_POSSIBLE.getValue()) {
                holder.deviceStatusTitle.setText(Application.getAppContext().getResources().getString(R.string.paired_to_another_account_device, userName));
                holder.registerToUser.setText(Application.getAppContext().getResources().getString(R.string.pair_device_to_current_account, userName));
                holder.registerUserLayout.setVisibility(View.VISIBLE);
            } else {
                holder.deviceStatusTitle.setText(R.string.paired_device);
                holder.registerUserLayout.setVisibility(View.GONE);
            }

            holder.transactionDivider.setVisibility(View.VISIBLE);

            // A copy the lambda below can capture, because userName is reassigned above and so is
            // not effectively final.
            final String userNameFinal = userName;

            holder.questionLayout.setOnClickListener(view -> {
                mSelectedListener.onShowInfo(userNameFinal);
            });

            holder.registerUserLayout.setOnClickListener(view -> {
                mSelectedListener.onRegisterDevice();
            });
            return;
        }

        final ApprovalRequestViewHolder holder = (ApprovalRequestViewHolder) viewHolder;
        ApprovalRequest item = getItem(position);
        if (!TextUtils.isEmpty(item.getMessage())) Html.fromHtml(item.getMessage());

        // Generic text is set first; it is replaced below only when the hidden details carry a
        // non-empty UserName.
        holder.transactionMessage.setText(R.string.authy_attempt);

        StringBuilder ipCity = new StringBuilder();
        Map<String, String> hiddenDetails = item.getHiddenDetails();
        if (null != hiddenDetails) {
            // Each key falls back to an empty string when absent. A key that is present can still
            // map to null, hence the null checks below.
            String requestUserName = hiddenDetails.containsKey("UserName") ? hiddenDetails.get("UserName") : "";
            if (requestUserName != null && !requestUserName.isEmpty()) {
                holder.transactionMessage.setText(Application.getAppContext().getResources().getString(R.string.authy_attempt_format, requestUserName));
            }

            String ip = hiddenDetails.containsKey("IpAddress") ? hiddenDetails.get("IpAddress") : "";
            String cityName = hiddenDetails.containsKey("CityName") ? hiddenDetails.get("CityName") : "";
            String countryCode = hiddenDetails.containsKey("CountryCode") ? hiddenDetails.get("CountryCode") : "";
            String subdivisionCode = hiddenDetails.containsKey("SubdivisionCode") ? hiddenDetails.get("SubdivisionCode") : "";

            // The location text prefers city, subdivision and country joined by commas, skipping
            // empty parts: city "Lyon", no subdivision and country "FR" give "Lyon, FR". The IP
            // address is shown only when all three are empty. With no hidden details, the text is
            // empty.
            if ((cityName != null && !cityName.isEmpty())
                    || (countryCode != null && !countryCode.isEmpty())
                    || (subdivisionCode != null && !subdivisionCode.isEmpty())) {
                if (cityName != null && !cityName.isEmpty()) {
                    ipCity.append(cityName);
                }
                if (subdivisionCode != null && !subdivisionCode.isEmpty()) {
                    if (ipCity.length() > 0) {
                        ipCity.append(", ");
                    }
                    ipCity.append(subdivisionCode);
                }
                if (countryCode != null && !countryCode.isEmpty()) {
                    if (ipCity.length() > 0) {
                        ipCity.append(", ");
                    }
                    ipCity.append(countryCode);
                }
            } else if (ip != null && !ip.isEmpty()) {
                ipCity.append(ip);
            }
        }
        holder.transactionIP.setText(ipCity.toString());
        holder.transactionDot.setVisibility(View.VISIBLE);
        holder.transactionDot.setText("\u2022");

        if (item.getCreationDate() != null) {
            // The formatted elapsed time gets an English " ago" suffix. A missing creation date
            // blanks the field, so a recycled row shows no leftover time.
            holder.transactionTime.setText(TimeFormattingUtils.formatTransactionTime(holder.transactionTime.getContext(), item.getCreationDate()) + " ago");
        } else {
            holder.transactionTime.setText("");
        }

        bindStatus(holder, item);

        // Hides the divider under the last row. getItemCount includes the header, so with 3
        // requests the last row is at position 3.
        if (holder.getAdapterPosition() == getItemCount() - 1) {
            holder.transactionDivider.setVisibility(View.GONE);
        } else {
            holder.transactionDivider.setVisibility(View.VISIBLE);
        }

        // The position is read at click time rather than bind time, so a row that has since moved
        // still acts on its current item. NO_POSITION means the row is being removed, and the tap
        // is ignored.
        holder.approve.setOnClickListener(view -> {
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                mSelectedListener.onApproveRequest(getItem(clickedPosition));
                Toast.makeText(Application.getAppContext(), "Approve in process", Toast.LENGTH_SHORT).show();
            }
        });
        holder.deny.setOnClickListener(view -> {
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                mSelectedListener.onDenyRequest(getItem(clickedPosition));
                Toast.makeText(Application.getAppContext(), "Deny in process", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Always at least 1, because the header shows even when there are no requests.
        return approvalRequests.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Shifts the adapter position back by one for the header: position 1 is the first request.
     * Passing 0 would index -1.
     */
    private ApprovalRequest getItem(int position) {
        return approvalRequests.get(position - 1);
    }

    /**
     * Keeps only the requests whose hidden details Utility reports as linked to this device, then
     * sorts them with ApprovalRequestComparator. The list passed in is only read.
     */
    public void setApprovalRequests(List<ApprovalRequest> approvalRequests) {
        List<ApprovalRequest> filteredTransactions = new ArrayList<>();
        for (ApprovalRequest approvalRequest : approvalRequests) {
            if (Utility.isApprovedRequestLinkedToDevice(approvalRequest.getHiddenDetails())) {
                filteredTransactions.add(approvalRequest);
            }
        }
        this.approvalRequests = filteredTransactions;
        Collections.sort(this.approvalRequests, new ApprovalRequestComparator());
    }

    /**
     * Pending requests show the approve/deny buttons and hide the status label. Expired, denied
     * and approved requests hide the buttons and show a label with the matching title. Any other
     * status hides the buttons and shows the label without setting its text here.
     */
    private void bindStatus(ApprovalRequestViewHolder holder, ApprovalRequest item) {
        switch (item.getStatus()) {
            case pending:
                holder.approveDeny.setVisibility(View.VISIBLE);
                holder.transactionStatus.setVisibility(View.GONE);
                break;
            case expired:
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setText(R.string.transaction_expired_title);
                holder.approveDeny.setVisibility(View.GONE);
                break;
            case denied:
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setText(R.string.transaction_denied_title);
                holder.approveDeny.setVisibility(View.GONE);
                break;
            case approved:
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setText(R.string.transaction_approved_title);
                holder.approveDeny.setVisibility(View.GONE);
                break;
            default:
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.approveDeny.setVisibility(View.GONE);
        }
    }
}
