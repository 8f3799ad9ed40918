/*
 * Checks two ConfigUtils helpers against fixed inputs and expected outputs. replaceTokens takes a
 * regex and a function of each match, and puts that function's result in place of every match.
 * deepMerge takes the source first and the target second. The tests show nested objects merged key
 * by key, source scalars winning, arrays merged by index, and a source object replacing a null or
 * scalar target value.
 */
package com.pelvevia.vertx.util;

import io.vertx.core.json.JsonObject;

import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

public class ConfigUtilsTest {

    @Test
    public void testReplaceSingleToken(){
        Pattern p = Pattern.compile("_");
        // Each match is replaced by whatever the function returns.
        String s = ConfigUtils.replaceTokens("THIS_SHOULD_HAVE_DOTS", p, m -> ".");
        Assert.assertEquals("THIS.SHOULD.HAVE.DOTS", s);
    }

    @Test
    public void testReplaceSingleTokenWhenTokenAtEndAndBeginningOfString(){
        Pattern p = Pattern.compile("_");
        // Matches at the very start and end are replaced too; nothing is trimmed.
        String s = ConfigUtils.replaceTokens("_THIS_SHOULD_HAVE_DOTS_", p, m -> ".");
        Assert.assertEquals(".THIS.SHOULD.HAVE.DOTS.", s);
    }


    @Test
    public void testReplaceMultipleTokens(){
        // The character class matches any of _, - or , so mixed separators all become dots.
        Pattern p = Pattern.compile("[_\\-,]");
        String s = ConfigUtils.replaceTokens("THIS,SHOULD_HAVE-DOTS", p, m -> ".");
        Assert.assertEquals("THIS.SHOULD.HAVE.DOTS", s);
    }

    @Test
    public void testDeepMergeMergesObjectsOverwritesScalarsAndMergesArraysByIndex(){
        JsonObject target = new JsonObject("{\"o\":{\"x\":1,\"y\":2},\"s\":\"old\",\"arr\":[9,8]}");
        JsonObject source = new JsonObject("{\"o\":{\"y\":3},\"s\":\"new\",\"arr\":[1]}");
        // Index 0 of arr takes the source's 1 and index 1 keeps the target's 8, because the source
        // array is shorter; o keeps x and takes y as 3.
        Assert.assertEquals(new JsonObject("{\"o\":{\"x\":1,\"y\":3},\"s\":\"new\",\"arr\":[1,8]}"),
                ConfigUtils.deepMerge(source, target));
    }

    @Test
    public void testDeepMergeOverwritesNullOrScalarTargetWithSourceObject(){
        JsonObject target = new JsonObject("{\"n\":null,\"s\":1}");
        JsonObject source = new JsonObject("{\"n\":{\"x\":1},\"s\":{\"y\":2}}");
        Assert.assertEquals(new JsonObject("{\"n\":{\"x\":1},\"s\":{\"y\":2}}"), ConfigUtils.deepMerge(source, target));
    }
}
