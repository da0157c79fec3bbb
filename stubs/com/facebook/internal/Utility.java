// Stand-in for Facebook's SDK: the helper FacebookItem calls.
package com.facebook.internal;

import java.util.Collection;

public final class Utility
{
    public static <T> boolean isSubset(Collection<T> subset, Collection<T> superset)
    {
        if (subset == null || subset.isEmpty())
            return true;
        return superset != null && superset.containsAll(subset);
    }
}
