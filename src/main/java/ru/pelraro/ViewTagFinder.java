/*
 * Searches a view tree depth first for the first view whose tag under a given key equals a value,
 * and returns null when none matches.
 */
package ru.pelraro;

import android.view.View;
import android.view.ViewGroup;

public class ViewTagFinder
{
    public static View findViewByTag(ViewGroup viewGroup, int tagKey, Object tagValue)
    {
        View foundView = viewGroup;

        // The root itself is checked first. Each child's tag is then tested before its own subtree
        // is searched, and the first hit in child order ends the loop.
        if(foundView.getTag(tagKey) == null || !foundView.getTag(tagKey).equals(tagValue))
        {
            foundView = null;

            for(int index = 0; index < viewGroup.getChildCount(); index++)
            {
                View view = viewGroup.getChildAt(index);

                if (view != null)
                {
                    if(view.getTag(tagKey) != null && view.getTag(tagKey).equals(tagValue))
                    {
                        foundView = view;
                        break;
                    }

                    if(view instanceof ViewGroup)
                    {
                        View tempView = findViewByTag((ViewGroup) view, tagKey, tagValue);
                        if(tempView != null)
                        {
                            foundView = tempView;
                            break;
                        }
                    }
                }
            }
        }
        return foundView;
    }
}
