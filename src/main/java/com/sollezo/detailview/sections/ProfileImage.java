/*
 * Holds a named profile image with a drawable resource ID and an optional URL, and can be passed
 * through a Parcel. Two instances are equal when their names match ignoring case, and hashCode is
 * built to agree with that rule.
 */
package com.sollezo.detailview.sections;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileImage implements Parcelable
{

    private String name;
    private int drawableResource;
    private String url;

    /**
     * Instantiates a new profile image.
     *
     * @param name
     *            the name
     * @param resource
     *            the resource
     */
    public ProfileImage(String name, int resource)
    {
        super();
        this.name = name;
        this.drawableResource = resource;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: name, drawable resource,
     * then URL. The URL is only ever assigned here; the public constructor leaves it null.
     */
    private ProfileImage(Parcel in)
    {
        name = in.readString();
        drawableResource = in.readInt();
        url = in.readString();
    }

    public static final Parcelable.Creator<ProfileImage> CREATOR = new Parcelable.Creator<ProfileImage>()
    {
        @Override
        public ProfileImage createFromParcel(Parcel in)
        {
            return new ProfileImage(in);
        }

        @Override
        public ProfileImage[] newArray(int size)
        {
            return new ProfileImage[size];
        }
    };

    /**
     * Gets the drawable resource.
     *
     * @return the drawable resource
     */
    public int getDrawableResource()
    {
        return drawableResource;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof ProfileImage))
        {
            return false;
        }
        ProfileImage pi = (ProfileImage) obj;
        // An object whose name is null never equals another instance, and a null name here fails
        // equalsIgnoreCase as well.
        if (pi.getName() == null)
        {
            return false;
        }
        return pi.getName().equalsIgnoreCase(name);
    }

    @Override
    public int hashCode()
    {
        // A null name hashes to 0.
        if (name == null)
        {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < name.length(); i++)
        {
            // Case is folded one character at a time, so names that differ only in case get the
            // same hash, as equals requires. Example: "Ab" becomes 'a' (97) then 'b' (98), giving
            // 31 * 97 + 98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return h;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeInt(drawableResource);
        dest.writeString(url);
    }
}
