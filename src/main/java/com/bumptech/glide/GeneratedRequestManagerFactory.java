// What Glide's annotation processor generates next to GeneratedAppGlideModuleImpl: it makes Glide
// hand out GlideRequests (the project's generated RequestManager) instead of plain RequestManagers.
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import de.seltatec.android.GlideRequests;

final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory
{
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context)
    {
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
