/*
 * Supplies a Zest graph viewer with the nodes and edges of a board model. getElements runs one EMF
 * Query SELECT per model type over the board and its contents, and gathers the matches into a
 * single node array. getRelationships decides whether an edge joins a given source and destination
 * node by checking whether one of the source's references holds the destination. The two methods
 * share no state, and dispose and inputChanged do nothing.
 */
package org.jallazo.pi4j.codegen.views;

import PI4JModel.Board;
import PI4JModel.OutputPINConfiguration;
import PI4JModel.PI4JModelPackage;
import PI4JModel.PinState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.query.conditions.eobjects.EObjectTypeRelationCondition;
import org.eclipse.emf.query.statements.FROM;
import org.eclipse.emf.query.statements.IQueryResult;
import org.eclipse.emf.query.statements.SELECT;
import org.eclipse.emf.query.statements.WHERE;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.zest.core.viewers.IGraphEntityRelationshipContentProvider;

public class ZestNodeContentProvider implements IGraphEntityRelationshipContentProvider {

	public Object[] getElements(Object inputElement) {
		
		// Any input other than a Board returns null, so the viewer gets no elements.
		if (inputElement instanceof Board){
			Board board = (Board)inputElement;
			ArrayList<EObject> children = new ArrayList<EObject>();
			
			// This one FROM is reused by every query below, so each type is searched over the same
			// board tree.
			FROM from = new FROM(board);
			
			//First get all the controls managed by a board
			EClass pi4jclass = PI4JModelPackage.eINSTANCE.getControl();
			// Results are appended in the order of these calls, so controls come first and
			// shutdown options last. Because children is a list, an object matched by two of the
			// queries appears twice.
			extractChildren(children, pi4jclass, from);
			
			//Get all input pin Configuration
			pi4jclass = PI4JModelPackage.eINSTANCE.getInputPINConfiguration();
			extractChildren(children, pi4jclass, from);
			
			//Get all output pin configuration
			pi4jclass = PI4JModelPackage.eINSTANCE.getOutputPINConfiguration();
			extractChildren(children, pi4jclass, from);
			
			//Get all multimode pin configuration
			pi4jclass = PI4JModelPackage.eINSTANCE.getMultiPINConfiguration();
			extractChildren(children, pi4jclass, from);
			
			//Get all pin states
			pi4jclass = PI4JModelPackage.eINSTANCE.getPinState();
			extractChildren(children,pi4jclass, from);
			
			//Get all pin mode
			pi4jclass = PI4JModelPackage.eINSTANCE.getPinMode();
			extractChildren(children,pi4jclass, from);
			
			//Get all Pulse Trigger
			pi4jclass = PI4JModelPackage.eINSTANCE.getPulseTrigger();
			extractChildren(children,pi4jclass, from);
			
			//Get all Set Trigger
			pi4jclass = PI4JModelPackage.eINSTANCE.getSetTrigger();
			extractChildren(children,pi4jclass, from);
			
			//Get all Sync Trigger
			pi4jclass = PI4JModelPackage.eINSTANCE.getSyncTrigger();
			extractChildren(children,pi4jclass, from);
			
			//Get all Shutdown Options
			pi4jclass = PI4JModelPackage.eINSTANCE.getShutDownOption();
			extractChildren(children,pi4jclass, from);
			
			// Returns an empty array when the board holds none of these types.
			return children.toArray();
		}
		
		
		return null;
	}
	
	/**
	 * Appends to children the objects whose type satisfies the type condition for pi4jclass. The
	 * result is a Set, so their order within one type is whatever the query returns.
	 */
	private void extractChildren(ArrayList<EObject> children, EClass pi4jclass,
			FROM from) {
		WHERE where = new WHERE(new EObjectTypeRelationCondition(pi4jclass));
		SELECT statement = new SELECT(from, where);
		IQueryResult queryResult = statement.execute();
		Set<? extends EObject> eObjects = queryResult.getEObjects();
		children.addAll(eObjects);
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getRelationships(Object source, Object dest) {
		// An output pin configuration links to a pin state only when the state is in its pinStates
		// list. The single edge object is dest itself.
		if (source instanceof OutputPINConfiguration && dest instanceof PinState){
			OutputPINConfiguration outputPINConfiguration = (OutputPINConfiguration)source;
			EList<PinState> pinStates = outputPINConfiguration.getPinStates();
			if (pinStates.contains(dest)){
				ArrayList<Object> arrayList = new ArrayList<Object>();
				arrayList.add(dest);
				return arrayList.toArray();
			}
		}else if (source instanceof EObject){
			// For the generic case, a reference is a candidate when dest's class name contains the
			// reference's type name. For example, a reference typed Trigger matches a dest of
			// class PulseTrigger. getEAllReferences includes inherited references.
			EClass eClass = ((EObject)dest).eClass();
			EClass sourceClass= ((EObject)source).eClass();
			EList<EReference> eAllReferences = sourceClass.getEAllReferences();
			for (EReference eReference : eAllReferences) {
				if (eClass.getName().contains(eReference.getEType().getName())){
					if (eReference.isMany()){
						// For a many-valued reference, eGet returns the whole list, and dest must
						// be one of its members.
						List list = (List)((EObject)source).eGet(eReference);
						if (list.contains(dest)){
							ArrayList<Object> arrayList = new ArrayList<Object>();
							arrayList.add(dest);
							return arrayList.toArray();
						}
					}else if (((EObject)source).eGet(eReference) == dest){
						// A single-valued reference links only if dest is its value.
						ArrayList<Object> arrayList = new ArrayList<Object>();
						arrayList.add(dest);
						return arrayList.toArray();
					}
				}
			}
			// No candidate reference holds dest, so no edge is drawn.
			return null;
		}
		// Also reached when an output configuration's pinStates lacks dest, because the generic
		// branch is then skipped.
		return null;
	}

}
