package com.uxcam.screenaction.utils

import java.lang.reflect.Field

/*
* Reads declared fields by name, searching the class and then its superclasses.
* */
object ReflectionUtil {

    /*
    * Throws NoSuchFieldException when neither the class nor a superclass declares the field.
    * */
    fun findFieldFlutter(name: String, clazz: Class<*>): Field {
        // Walks up to Object. The first class declaring the name wins, so a subclass field hides
        // one of the same name above it.
        var current: Class<*>? = clazz
        while (current != null) {
            try {
                // Making the field accessible lets private fields be read.
                return current.getDeclaredField(name).apply { isAccessible = true }
            } catch (ignored: NoSuchFieldException) {
                current = current.superclass
            }
        }
        throw NoSuchFieldException(name)
    }

    fun getFieldValueFlutter(name: String, obj: Any): Any {
        return findFieldFlutter(name, obj.javaClass).get(obj)
    }

    fun getFieldValue(name: String, obj: Any?): Any? {
        // A null object gives null without a lookup; a missing field still throws.
        return obj?.let { findFieldFlutter(name, it.javaClass).get(it) }
    }
}
