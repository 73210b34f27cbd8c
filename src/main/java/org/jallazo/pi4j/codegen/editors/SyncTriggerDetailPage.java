/*
 * Edits which output pin a sync trigger refers to, using a read-only ComboViewer that lists
 * OutputPINConfiguration objects by name. On selection, selectionChanged stores the trigger in
 * syncTrigger. It then queries the trigger's grandparent container for output pin configurations,
 * makes the result the viewer input, and preselects the trigger's current pin. modifyText reads
 * the viewer's selected model object, writes it into the trigger through the feature stored on the
 * combo, and marks the owning editor dirty. createContents must run after initialize, since it
 * uses the managed form's toolkit.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.OutputPINConfiguration;
import PI4JModel.PI4JModelPackage;
import PI4JModel.impl.SyncTriggerImpl;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.query.conditions.eobjects.EObjectTypeRelationCondition;
import org.eclipse.emf.query.statements.FROM;
import org.eclipse.emf.query.statements.IQueryResult;
import org.eclipse.emf.query.statements.SELECT;
import org.eclipse.emf.query.statements.WHERE;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class SyncTriggerDetailPage implements IDetailsPage, ModifyListener {
	private IManagedForm managedForm;
	private PIConfigurationFormPage piConfigurationFormPage;
	private ComboViewer comboViewer;
	private Combo combo;
	private SyncTriggerImpl syncTrigger;
	
	
	/**
	 * Labels output pin configurations by their name; any other element falls back to
	 * LabelProvider's default text.
	 */
	private static class  ViewerLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			return super.getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof OutputPINConfiguration) {
				OutputPINConfiguration outputPINConfiguration = (OutputPINConfiguration) element;
				return outputPINConfiguration.getName();
			}
			return super.getText(element);
		}
		
	}

	public SyncTriggerDetailPage(PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}

	@Override
	public void initialize(IManagedForm form) {
		managedForm = form;
	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());

		Section sctnTriggerDetails = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnTriggerDetails.setText("Trigger Details");

		Composite composite = toolkit.createComposite(sctnTriggerDetails, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnTriggerDetails.setClient(composite);
		composite.setLayout(new GridLayout(2, false));

		Label lblOutputPin = new Label(composite, SWT.NONE);
		lblOutputPin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblOutputPin, true, true);
		lblOutputPin.setText("OutputPIN");
		
		comboViewer = new ComboViewer(composite, SWT.READ_ONLY);
		
		Combo outputPinCombo = comboViewer.getCombo();
		outputPinCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The stored feature is the trigger's output-pin feature; modifyText recognises it by its
		// type name "OutputPINConfiguration".
		outputPinCombo.setData("EAttribute", PI4JModelPackage.eINSTANCE.getTrigger_OutputPin());
		// Unlike the shutdown page's pin-state combo, this combo listens from creation onward.
		outputPinCombo.addModifyListener(this);
		toolkit.paintBordersFor(outputPinCombo);
		
		
		
		comboViewer.setLabelProvider(new ViewerLabelProvider());
		// ArrayContentProvider accepts Collections as well as arrays, which is why the Set from
		// the query can be passed straight to setInput.
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
		
		

	}

	@Override
	public void dispose() {

	}

	@Override
	public void setFocus() {

	}

	private void update() {
		
	}

	@Override
	public boolean setFormInput(Object input) {
		return false;
	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		update();
		Object firstElement = structuredSelection.getFirstElement();
		// Selections of any other type are ignored, leaving the previous trigger and combo
		// contents in place.
		if(firstElement instanceof SyncTriggerImpl) {
			syncTrigger = (SyncTriggerImpl) firstElement;
			// The search root is the trigger's container's container, so the trigger must be
			// nested at least two levels deep. The query walks that object's contents and keeps
			// those matching the OutputPINConfiguration type.
			FROM from = new FROM(syncTrigger.eContainer().eContainer());
			WHERE where = new WHERE(new EObjectTypeRelationCondition(PI4JModelPackage.eINSTANCE.getOutputPINConfiguration()));
			SELECT statement = new SELECT(from,where);
			IQueryResult queryResult = statement.execute();
			Set<? extends EObject> eObjects = queryResult.getEObjects();
			for (EObject eObject : eObjects) {
				// The cast holds because the WHERE clause only admits OutputPINConfiguration
				// objects.
				System.out.println(((OutputPINConfiguration)eObject).getName());
			}
			// Replacing the input reloads the combo items and labels them through
			// ViewerLabelProvider.
			comboViewer.setInput(eObjects);
			// When the trigger has no pin yet, this method chooses no item.
			if(syncTrigger.getOutputPin() != null) {
				// Unlike the shutdown page, listeners stay attached during this call, so setting
				// the selection can run modifyText, which writes the same pin back.
				comboViewer.setSelection(new StructuredSelection(syncTrigger.getOutputPin()));
			}
		}
		
	}

	@Override
	public void commit(boolean onSave) {

	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isStale() {
		return false;
	}

	@Override
	public void refresh() {
		update();
	}

	@Override
	public void modifyText(ModifyEvent e) {

		if (e.widget instanceof Combo) {
			Combo combo = (Combo) e.widget;
			String value = combo.getText();
			if (value != null) {
				EStructuralFeature feature = (EStructuralFeature) combo.getData("EAttribute");
				// Only the output-pin feature is handled. The combo text is just a name label, so
				// the actual object comes from the viewer's selection.
				if (feature.getEType().getName().equals("OutputPINConfiguration")) {
					IStructuredSelection selection = (IStructuredSelection) comboViewer.getSelection();
					Object firstElement = selection.getFirstElement();
					// The selection can be empty, for example while the input is being replaced;
					// in that case the model is left unchanged.
					if(firstElement != null) {
						syncTrigger.eSet(feature, firstElement);
					}
				} 
			}
		}
		// This runs for every modify event, including ones where nothing is written to the model;
		// the editor turns dirty only once the model has changed.
		piConfigurationFormPage.markEditorDirty();
	}
}
