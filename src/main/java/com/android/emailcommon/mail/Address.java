package com.android.emailcommon.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;

/**
 * An e-mail address with an optional personal name. Packed, addresses are RFC 822 text:
 * "Ann Smith" <ann@example.com>, bob@example.com
 */
public class Address {
    private final String mAddress;
    private final String mPersonal;

    public Address(String address) {
        this(address, null);
    }

    public Address(String address, String personal) {
        mAddress = address;
        // An empty name is stored as null, so pack() writes the bare address.
        mPersonal = TextUtils.isEmpty(personal) ? null : personal;
    }

    /**
     * The addresses of an RFC 822 list; entries without an address are left out.
     */
    public static Address[] parse(String addressList) {
        ArrayList<Address> addresses = new ArrayList<Address>();
        // A null list gives an empty array, never null.
        if (addressList != null) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
                // Tokens with only a name or a comment have no address and are skipped.
                if (!TextUtils.isEmpty(token.getAddress())) {
                    addresses.add(new Address(token.getAddress(), token.getName()));
                }
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }

    /**
     * The addresses as one RFC 822 list, which parse reads back; null entries are left out.
     */
    public static String pack(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        // A null array throws NullPointerException. An empty array, or one holding only nulls,
        // gives the empty string.
        for (Address address : addresses) {
            if (address == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.pack());
        }
        return sb.toString();
    }

    /**
     * This address as RFC 822 text.
     */
    public String pack() {
        // Without a personal name the result is just the address, with no angle brackets.
        return mPersonal == null ? mAddress : new Rfc822Token(mPersonal, mAddress, null).toString();
    }
}
