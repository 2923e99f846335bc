/*
 * Small replacement of the ActiveAndroid library (no registry serves it): the model classes and
 * type serializers that ActiveAndroid.initialize sets up.
 */
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Configuration {
    final Context context;
    final List<Class<? extends Model>> modelClasses;
    final List<Class<?>> typeSerializers;

    private Configuration(Builder builder) {
        context = builder.context;
        modelClasses = builder.modelClasses;
        typeSerializers = builder.typeSerializers;
    }

    public static class Builder {
        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();
        private final List<Class<?>> typeSerializers = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            modelClasses.add(modelClass);
            return this;
        }

        public Builder addTypeSerializer(Class<?> typeSerializer) {
            typeSerializers.add(typeSerializer);
            return this;
        }

        /**
         * Only copies the builder's lists. ActiveAndroid's create also falls back to manifest
         * metadata for the database name, version and model classes, which is not done here.
         */
        public Configuration create() {
            return new Configuration(this);
        }
    }
}
