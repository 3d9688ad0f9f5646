/*
 * Pairs old and updated entity versions with a method, and words the error when invoking it fails.
 */
package org.quarevik.relatable;

import java.lang.reflect.Method;

import org.quarevik.relatable.keys.HasID;

public record DownstreamUpdate(HasID old, HasID updated, Method method) {
    
    public String explainInvokeError(HasID obj) {
        return "Unable to run method " + method.getName() + " on object " + obj;
    }
    
}
