/*
 * Parcelable holder for registration details, filled either field by field or from an
 * AbstractAuthRequest so it can travel inside intents and bundles. The parcel constructor reads
 * the fields in the same order that writeToParcel writes them, and CREATOR lets the platform
 * rebuild instances from a parcel.
 */
package ru.pelraro.auth;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.auth.request.AbstractAuthRequest;

public class DoregistrationParameter implements Parcelable {

    public final String externalRegistrationId;

    public final boolean captchaRequired;

    public final Bitmap captcha;

    public final String firstName;

    public final String lastName;

    public final String mrcuCookie;

    public DoregistrationParameter(String externalRegistrationId, boolean captchaRequired, Bitmap captcha, String firstName,
            String lastName, String mrcuCookie) {
        this.externalRegistrationId = externalRegistrationId;
        this.captchaRequired = captchaRequired;
        this.captcha = captcha;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mrcuCookie = mrcuCookie;
    }

    /**
     * Takes the request's getter values at construction time.
     */
    public DoregistrationParameter(AbstractAuthRequest request) {
        this.externalRegistrationId = request.getExternalAccountRegistrationId();
        this.captchaRequired = request.isCaptchaRequired();
        this.captcha = request.getCaptcha();
        this.firstName = request.getFirstName();
        this.lastName = request.getLastName();
        this.mrcuCookie = request.getMrcuCookie();
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side would shift every
     * later field.
     */
    private DoregistrationParameter(Parcel in) {
        this.externalRegistrationId = in.readString();
        this.captchaRequired = fromByte(in.readByte());
        // A null class loader selects the default one, which loads the framework Bitmap class.
        this.captcha = in.readParcelable(null);
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.mrcuCookie = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(externalRegistrationId);
        // The flag is written as byte 1 or 0 and turned back into a boolean by fromByte.
        dest.writeByte(toByte(captchaRequired));
        dest.writeParcelable(captcha, 0);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(mrcuCookie);
    }

    public static final Creator<DoregistrationParameter> CREATOR = new Creator<DoregistrationParameter>() {

        @Override
        public DoregistrationParameter createFromParcel(Parcel in) {
            return new DoregistrationParameter(in);
        }

        @Override
        public DoregistrationParameter[] newArray(int size) {
            return new DoregistrationParameter[size];
        }
    };

    private byte toByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    private boolean fromByte(byte byteParam) {
        // Only 1 maps to true; any other byte reads as false.
        return byteParam == 1;
    }
}
