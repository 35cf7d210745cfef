/*
 * Holds the server's reply to a payment: a numeric code, a text, an OrderResponse, an order id
 * string and a list of ids with insufficient stock. It is Parcelable, writing code, text, order
 * and id in that order.
 */
package com.dravavan.dinnercall.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PayResponse implements Parcelable {
    private int response_code;
    private String response_text;
    private OrderResponse order;
    /**
     * This String field and the inner class share the name orderId; Java keeps them apart, so
     * orderId in an expression means this field and in a type such as ArrayList<orderId> means the
     * class.
     */
    private String orderId;
    private ArrayList<orderId> insufficientStock;

    /**
     * Non-static inner class, so each instance holds a reference to an enclosing PayResponse; its
     * own parcel carries just the id string.
     */
    class orderId implements Parcelable {
        String id;

        protected orderId(Parcel in) {
            id = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public final Parcelable.Creator<orderId> CREATOR = new Parcelable.Creator<orderId>() {
            @Override
            public orderId createFromParcel(Parcel in) {
                return new orderId(in);
            }

            @Override
            public orderId[] newArray(int size) {
                return new orderId[size];
            }
        };
    }

    /**
     * Reads in the same order writeToParcel writes: int code, text, the OrderResponse parcel, then
     * the id; a change on one side must be made on the other.
     */
    protected PayResponse(Parcel in) {
        response_code = in.readInt();
        response_text = in.readString();
        // OrderResponse's class loader lets the parcel find that class; a null order reads back as
        // null.
        order = in.readParcelable(OrderResponse.class.getClassLoader());
        orderId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(response_code);
        dest.writeString(response_text);
        dest.writeParcelable(order, flags);
        dest.writeString(orderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PayResponse> CREATOR = new Parcelable.Creator<PayResponse>() {
        @Override
        public PayResponse createFromParcel(Parcel in) {
            return new PayResponse(in);
        }

        @Override
        public PayResponse[] newArray(int size) {
            return new PayResponse[size];
        }
    };

    public OrderResponse getOrder() {
        return order;
    }

    public void setOrder(OrderResponse order) {
        this.order = order;
    }

    public String getResponse_text() {
        return response_text;
    }

    public void setResponse_text(String response_text) {
        this.response_text = response_text;
    }

    public int getResponse_code() {
        return response_code;
    }

    public void setResponse_code(int response_code) {
        this.response_code = response_code;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public ArrayList<orderId> getInsufficientStock() {
        return insufficientStock;
    }

    public void setInsufficientStock(ArrayList<orderId> insufficientStock) {
        this.insufficientStock = insufficientStock;
    }
}
