/*
 * Wraps androidx pools so that an empty pool creates a fresh object from an ObjectFactory, and
 * every release runs a Resetter before the object is offered back. Objects that implement Poolable
 * have their StateVerifier marked recycled on release and not recycled on acquire. createPool uses
 * a no-op reset, while createListPool and createDefaultPool pool ArrayLists that are cleared on
 * release.
 */
package com.bumptech.glide.util.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class Pools {
    private static final Pools.Resetter NO_OP_RESETTER = new Pools.Resetter() {
        public void reset(Object element) {
        }
    };

    private static androidx.core.util.Pools.Pool wrapPool(androidx.core.util.Pools.Pool pool, Pools.ObjectFactory factory) {
        return createFactoryPool(pool, factory, getNoOpResetter());
    }

    /**
     * Every public factory goes through this, so each returned pool is a FactoryPool over a
     * SynchronizedPool.
     */
    private static androidx.core.util.Pools.Pool createFactoryPool(androidx.core.util.Pools.Pool pool, Pools.ObjectFactory factory, Pools.Resetter resetter) {
        return new Pools.FactoryPool(pool, factory, resetter);
    }

    private static Pools.Resetter getNoOpResetter() {
        return NO_OP_RESETTER;
    }

    public static androidx.core.util.Pools.Pool createPool(int maxPoolSize, Pools.ObjectFactory factory) {
        return wrapPool(new androidx.core.util.Pools.SynchronizedPool(maxPoolSize), factory);
    }

    public static androidx.core.util.Pools.Pool createDefaultPool() {
        // Keeps up to 20 released lists; further releases are not kept.
        return createListPool(20);
    }

    public static androidx.core.util.Pools.Pool createListPool(int maxPoolSize) {
        return createFactoryPool(new androidx.core.util.Pools.SynchronizedPool(maxPoolSize),
                new Pools.ObjectFactory() {
                    @Override
                    public List create() {
                        return new ArrayList<>();
                    }
                },
                new Pools.Resetter() {
                    // Clearing on release means a list handed out again starts empty.
                    public void clear(List instance) {
                        instance.clear();
                    }

                    @Override
                    public void reset(Object instance) {
                        this.clear((List) instance);
                    }
                }
        );
    }

    public interface ObjectFactory {
        /**
         * @return New instance of Object class
         */
        Object create();
    }

    /**
     * Allows changing state of {@link Object}
     */
    public interface Resetter {
        /**
         * Reset any state variables before release to the pool
         *
         * @param object Object to reset
         */
        void reset(Object object);
    }

    public interface Poolable {
        /**
         * Get state
         *
         * @return See {@link StateVerifier}
         */
        StateVerifier getStateVerifier();
    }

    /**
     * Pool instance
     */
    private static final class FactoryPool implements androidx.core.util.Pools.Pool {

        private final androidx.core.util.Pools.Pool pool;
        private final Pools.ObjectFactory factory;
        private final Pools.Resetter resetter;

        FactoryPool(androidx.core.util.Pools.Pool pool, Pools.ObjectFactory factory, Pools.Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        /**
         * A null from the wrapped pool means it is empty, so a new object is made; the verbose log
         * fires only for such new objects.
         */
        public Object acquire() {
            Object result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v(
                            "FactoryPools", "Created new " + result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setRecycled(false);
            }
            return result;
        }

        /**
         * The recycled mark and reset happen before the wrapped pool decides, so an object is
         * cleared even when a full pool rejects it and false comes back; with maxPoolSize 20, the
         * 21st release of distinct objects returns false.
         */
        public boolean release(Object value) {
            if (value instanceof Poolable) {
                ((Poolable) value).getStateVerifier().setRecycled(true);
            }
            resetter.reset(value);
            return pool.release(value);
        }
    }


}
