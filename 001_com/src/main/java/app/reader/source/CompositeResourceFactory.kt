package app.reader.source

import android.content.ContentResolver
import basic.BasicResourceFactory
import content.ContentResolverResourceFactory
import http.HttpClient
import http.HttpResourceFactory
import resources.ResourceFactory
import resources.ResourceFactoryGroup

/**
 * A [ResourceFactory] implementation which delegates to the given additional factories,
 * followed by the default ones.
 */
class CompositeResourceFactory(
    contentResolver: ContentResolver,
    httpClient: HttpClient,
    additionalFactories: List<ResourceFactory> = listOf(),
) : ResourceFactory by ResourceFactoryGroup(
    *additionalFactories.toTypedArray(),
    BasicResourceFactory(),
    ContentResolverResourceFactory(contentResolver),
    HttpResourceFactory(httpClient)
)
