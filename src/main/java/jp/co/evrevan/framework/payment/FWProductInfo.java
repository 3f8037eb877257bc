/*
 * Plain product record whose string fields all start as empty strings, with a field-by-field copy,
 * a debug dump and Parcelable support for passing it between Android components. Parceling writes
 * and reads seven fields in one fixed order. Message is not among them, so a copy rebuilt from a
 * Parcel has message set to the empty string.
 */
package jp.co.evrevan.framework.payment;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.evrevan.framework.DLog;

public class FWProductInfo implements Parcelable {

	public String id = "";
	public String productId = "";
	public String icon = "";
	public String name = "";
	public String message = "";
	public String price = "";
	public String title = "";
	public String description = "";

	public FWProductInfo() {
		// No-op
	}

	/**
	 * Reads in exactly the order writeToParcel writes, with name before icon; changing one order
	 * without the other shifts every later field.
	 */
	private FWProductInfo(Parcel in) {
		this.id = in.readString();
		this.productId = in.readString();
		this.name = in.readString();
		this.icon = in.readString();
		this.price = in.readString();
		this.title = in.readString();
		this.description = in.readString();
	}

	/**
	 * Android uses this to rebuild instances, and arrays of them, from a Parcel.
	 */
	public static final Creator<FWProductInfo> CREATOR = new Creator<FWProductInfo>() {
        public FWProductInfo createFromParcel(Parcel in) {
            return new FWProductInfo(in);
        }

        public FWProductInfo[] newArray(int size) {
            return new FWProductInfo[size];
        }
    };

    /**
     * Copies every field, message included, unlike the Parcel round trip; strings are immutable,
     * so the copy can share them.
     */
    public FWProductInfo clone() {
    	FWProductInfo clone = new FWProductInfo();
    	clone.id = this.id;
    	clone.productId = this.productId;
    	clone.icon = this.icon;
    	clone.name = this.name;
    	clone.message = this.message;
    	clone.price = this.price;
    	clone.title = this.title;
    	clone.description = this.description;

    	return clone;
    }

    /**
     * Logs every field except message.
     */
    public void debugInfo() {
    	DLog.debug("product infomation: " + id);
    	DLog.debug("  id: " + id);
    	DLog.debug("  product_id: " + productId);
    	DLog.debug("  name: " + name);
    	DLog.debug("  icon: " + icon);
    	DLog.debug("  sku json");
    	DLog.debug("    price: " + price);
    	DLog.debug("    title: " + title);
    	DLog.debug("    desc: " + description);
    }

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(productId);
		dest.writeString(name);
		dest.writeString(icon);
		dest.writeString(price);
		dest.writeString(title);
		dest.writeString(description);

	}
}
