/*
 * Holds a topic ARN and its text after the last colon as the name, e.g. "...:123:news" gives
 * "news"; text with no colon is its own name.
 */
package com.sollezo.push.amazon;

public class SnsTopic {

    private final String arn;
    private final String name;

    SnsTopic(String arn) {
        this.arn = arn;
        this.name = arn.substring(arn.lastIndexOf(':') + 1);
    }

    String getArn() {
        return this.arn;
    }

    String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return name;
    }
}
