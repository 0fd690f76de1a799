/*
 * Callback interface: resumeWith delivers a result, getContext supplies its context.
 */
package kotlin.coroutines;

public interface Continuation
{
    void resumeWith(Object result);

    EmptyContext getContext();
}
