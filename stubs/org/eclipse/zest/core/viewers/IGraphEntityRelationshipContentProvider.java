/*
 * Stand-in for the Zest interface of the same name (Zest is not served by Maven Central): only the
 * members that ZestNodeContentProvider implements.
 */
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Content of a graph: the nodes come from getElements, and getRelationships answers which objects
 * connect a source node to a destination node.
 */
public interface IGraphEntityRelationshipContentProvider extends IStructuredContentProvider {

	Object[] getRelationships(Object source, Object dest);
}
