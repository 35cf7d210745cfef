/*
 * A paid order that can be parcelled with its payment methods and suborders nested inside. After
 * the balance, the constructor rebuilds the two lists through their CREATOR fields, in the same
 * order writeToParcel writes them. Both lists can be replaced through setters; the balance cannot.
 */
package com.dravavan.dinnercall.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * a paid order: the amount paid, how it was paid and its pickups
 */
public class OrderResponse implements Parcelable {
    /**
     * The payment methods and suborders are parcelled too, so they are present after
     * unparcelling even before a caller sets them again.
     */
    private double balance;
    private ArrayList<PaymentMethod> payment_methods;
    private ArrayList<SubOrderResponse> suborders;

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected OrderResponse(Parcel in) {
        balance = in.readDouble();
        // Each list is read back through the element type's CREATOR; a null list comes back null.
        payment_methods = in.createTypedArrayList(PaymentMethod.CREATOR);
        suborders = in.createTypedArrayList(SubOrderResponse.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(balance);
        dest.writeTypedList(payment_methods);
        // Suborders go last, after the payment methods, and the constructor depends on that order.
        dest.writeTypedList(suborders);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OrderResponse> CREATOR = new Parcelable.Creator<OrderResponse>() {
        @Override
        public OrderResponse createFromParcel(Parcel in) {
            return new OrderResponse(in);
        }

        @Override
        public OrderResponse[] newArray(int size) {
            return new OrderResponse[size];
        }
    };

    public double getBalance() {
        return balance;
    }

    public ArrayList<PaymentMethod> getPayment_methods() {
        return payment_methods;
    }

    /**
     * Stores the caller's list as is, so later changes to that list show through here.
     */
    public void setPayment_methods(ArrayList<PaymentMethod> payment_methods) {
        this.payment_methods = payment_methods;
    }

    public ArrayList<SubOrderResponse> getSuborders() {
        return suborders;
    }

    public void setSuborders(ArrayList<SubOrderResponse> suborders) {
        this.suborders = suborders;
    }
}
