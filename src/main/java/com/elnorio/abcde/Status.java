/*
 * Copies an object's public fields marked inStatus or inStatusCollection to and from
 * SharedPreferences or a Bundle. Each field is stored as a Gson JSON string under the key prefix +
 * "_" + field name. The overloads without a prefix use an empty one, so a field named id is stored
 * under "_id". Saving writes non-null fields and removes the keys of null ones, and clear removes
 * every marked key. Loading from preferences fills only fields that are still null; loading from a
 * Bundle sets any public field whose key holds a value.
 */
package com.elnorio.abcde;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Collection;

/*
 * STATUS SAVER Util allows to automate Shared Preference or Bundle Status saving of one Object using annotations
 */
public class Status {
    /**
     * One Gson instance shared by all the static methods.
     */
    private static Gson gson = new Gson();

    private Status() {

    }

    /*
     * Saves an object inStatus field
     */
    public static void save(final SharedPreferences _prefs, final String prefix, final Object o) {
        final SharedPreferences.Editor ed = _prefs.edit();
        // getFields returns public fields only, inherited ones included, so annotated private or
        // protected fields are never saved.
        final Field[] fields = o.getClass().getFields();
        for (final Field f : fields) {
            if (f.isAnnotationPresent(inStatus.class) || f.isAnnotationPresent(inStatusCollection.class)) {
                final String fname = f.getName();
                try {
                    final Object v = f.get(o);
                    if (v != null) {
                        final String json = gson.toJson(v);
                        ed.putString(prefix + "_" + fname, json);
                    }
                    else {
                        // Removing the key of a null field keeps an older value from being loaded
                        // back later.
                        ed.remove(prefix + "_" + fname);
                    }
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                }

            }

        }
        // All edits of one call are written together in a single synchronous commit.
        ed.commit();
    }

    /*
     * Clears an object Shared Preference fields
     */
    public static void clear(final SharedPreferences _prefs, final Object o) {
        Status.clear(_prefs, "", o);
    }

    /*
     * Clears an object Shared Preference fields
     */
    public static void clear(final SharedPreferences _prefs, final String prefix, final Object o) {
        final SharedPreferences.Editor ed = _prefs.edit();
        final Field[] fields = o.getClass().getFields();
        for (final Field f : fields) {
            if (f.isAnnotationPresent(inStatus.class) || f.isAnnotationPresent(inStatusCollection.class)) {
                final String fname = f.getName();
                // Removes exactly the keys that save writes, so a later preferences load leaves
                // every marked field as it is.
                ed.remove(prefix + "_" + fname);

            }
        }
        ed.commit();
    }

    /*
     * saves an object inSattus
     */
    public static void save(final SharedPreferences _prefs, final Object o) {
        Status.save(_prefs, "", o);
    }

    /*
     * loads an object inStatus
     */
    public static void load(final SharedPreferences _prefs, final Object o) {
        Status.load(_prefs, "", o);
    }

    /*
     * loads an object inStatus
     */

    public static void load(final SharedPreferences _prefs, final String prefix, final Object o) {
        final Field[] fields = o.getClass().getFields();
        for (final Field f : fields) {
            if (f.isAnnotationPresent(inStatus.class)) {
                try {
                    final String fname = f.getName();
                    // A field that already holds a value keeps it. Primitive fields read back as
                    // boxed non-null values, so they are never filled from preferences.
                    if (f.get(o) == null) {
                        final String json = _prefs.getString(prefix + "_" + fname, null);
                        if (json != null) {
                            // f.getType() gives the raw class, which is enough for a plain field
                            // but carries no element type for a collection.
                            final Object v = gson.fromJson(json, f.getType());

                            if (v != null) {
                                f.set(o, v);
                            }
                        }
                    }
                } catch (final JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            else if (f.isAnnotationPresent(inStatusCollection.class)) {
                try {
                    final String fname = f.getName();
                    if (f.get(o) == null) {

                        final String json = _prefs.getString(prefix + "_" + fname, null);
                        if (json != null) {
                            // The annotation supplies what erasure drops: the concrete Collection
                            // class to build, which needs a no-argument constructor, and the class
                            // of each element.
                            final inStatusCollection annotation = f.getAnnotation(inStatusCollection.class);
                            final JsonParser parser = new JsonParser();
                            // The stored value must be a JSON array. Each element is converted to
                            // content on its own and added in order, so "[1,2]" with container
                            // ArrayList and content Integer becomes a list holding 1 and 2.
                            final JsonArray array = parser.parse(json).getAsJsonArray();
                            final Collection v = (Collection) annotation.container().newInstance();

                            for (int i = 0; i < array.size(); i++) {
                                v.add(gson.fromJson(array.get(i), annotation.content()));
                            }

                            if (v != null) {
                                f.set(o, v);
                            }
                        }
                    }
                } catch (final JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /*
     * Saves an object inStatus fields into a Bundle
     */
    public static void save(final Bundle bundle, final String prefix, final Object o) {
        final Field[] fields = o.getClass().getFields();
        for (final Field f : fields) {

            if (f.isAnnotationPresent(inStatus.class) || f.isAnnotationPresent(inStatusCollection.class)) {
                // Same keys and null handling as the preferences save, but a Bundle needs no
                // commit.
                final String fname = f.getName();
                try {
                    final Object v = f.get(o);
                    if (v != null) {
                        final String json = gson.toJson(v);
                        bundle.putString(prefix + "_" + fname, json);

                    }
                    else {
                        bundle.remove(prefix + "_" + fname);
                    }
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /*
     * clears an object Bundle fields
     */
    public static void clear(final Bundle bundle, final Object o) {
        Status.clear(bundle, "", o);
    }

    /*
     * clears an object Bundle fields
     */
    public static void clear(final Bundle bundle, final String prefix, final Object o) {
        final Field[] fields = o.getClass().getFields();
        for (final Field f : fields) {
            if (f.isAnnotationPresent(inStatus.class) || f.isAnnotationPresent(inStatusCollection.class)) {
                final String fname = f.getName();
                bundle.remove(prefix + "_" + fname);
            }
        }
    }

    /*
     * saves an object inStatus to a Bunlde
     */
    public static void save(final Bundle bundle, final Object o) {
        Status.save(bundle, "", o);
    }

    /*
     * loads an object's public fields from a Bundle
     */
    public static void load(final Bundle bundle, final Object o) {
        Status.load(bundle, "", o);
    }

    /*
     * loads every public field of an object that has a stored value in the Bundle
     */

    public static void load(final Bundle bundle, final String prefix, final Object o) {
        // Unlike the preferences load, every public field is tried whatever its annotation, and a
        // stored value overwrites the current one.
        final Field[] fields = o.getClass().getFields();
        for (final Field f : fields) {
            try {
                // A missing key makes getString return null, and Gson returns null for null input,
                // so such fields stay unchanged.
                final Object oo = gson.fromJson(bundle.getString(prefix + "_" + f.getName()), f.getType());
                if (oo != null) {
                    System.err.println("LOADING FIELD " + f.getName() + " value:" + oo);

                    f.set(o, oo);
                }
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * ANNOTATION for Objects to be saved in Status. Field are recognized inspecting inStatus annotations.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface inStatus {
    }

    /**
     * Runtime retention lets isAnnotationPresent see both markers; this one marks a collection
     * field, naming the container class to build and the class of its elements.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface inStatusCollection {
        Class<?> container();

        Class<?> content();
    }

}
