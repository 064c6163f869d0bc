/*
 * Key/value pair that can be passed in a Parcel, written and read back as two strings in the same
 * order, key first.
 */
package com.sollezo.meglinks

import android.os.Parcel
import android.os.Parcelable

class MeglinkParameter(
    val key: String,
    val value: String
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes; a null string in the parcel makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MeglinkParameter> {

        override fun createFromParcel(parcel: Parcel) = MeglinkParameter(parcel)

        override fun newArray(size: Int): Array<MeglinkParameter?> {
            return arrayOfNulls(size)
        }
    }
}
