/*
 * Predicate over items, with a nested filter whose test accepts every item.
 */
package com.localytics.androidx;

interface ItemFilter<T>
{
    public boolean test(T item);

    class AcceptAllFilter<T> implements ItemFilter<T>
    {
        @Override
        public boolean test(T item)
        {
            return true;
        }
    }
}
