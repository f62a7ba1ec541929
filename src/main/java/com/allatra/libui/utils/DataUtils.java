package com.allatra.libui.utils;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.statistics.PerformanceStatistics;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import timber.log.Timber;

/**
 * Reflection helpers: merging data objects and reaching private fields of library classes.
 */
public class DataUtils {
    public static void merge(Object target, Object source) {
        merge(target, source, true);
    }

    /**
     * Copies every non-null field of source (of its class and superclasses) onto target, which must
     * be of source's class or a subclass. With deep, a field whose values are plain data objects on
     * both sides is merged field by field instead of replaced.
     */
    public static void merge(Object target, Object source, boolean deep) {
        if (target == null || source == null) return;
        long start = System.nanoTime();
        for (Class<?> cls = source.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(source);
                    if (value == null) continue;
                    Object current = field.get(target);
                    if (deep && current != null && isDataObject(value) && current.getClass() == value.getClass()) {
                        merge(current, value, true);
                    } else if (!Modifier.isFinal(field.getModifiers())) {
                        field.set(target, value);
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Timber.w(e, "Can't merge field %s!", field.getName());
                }
            }
        }
        LibCommonsCore.getPerformanceCore().onStat(PerformanceStatistics.StatisticsType.StatisticsTypeDataMerge, System.nanoTime() - start);
    }

    public static void setPrivateFieldQuietly(Class<?> cls, Object target, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Timber.w(e, "Can't set field %s of %s!", name, cls.getSimpleName());
        }
    }

    public static <T> T getPrivateFieldQuietly(Class<?> cls, Object target, String name, Class<T> type) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return type.cast(field.get(target));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Timber.w(e, "Can't get field %s of %s!", name, cls.getSimpleName());
            return null;
        }
    }

    /**
     * A JSON pojo: an object with a @SerializedName field (not a collection or map).
     */
    private static boolean isDataObject(Object value) {
        if (value instanceof Collection || value instanceof Map) return false;
        for (Class<?> cls = value.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.isAnnotationPresent(SerializedName.class)) return true;
            }
        }
        return false;
    }
}
