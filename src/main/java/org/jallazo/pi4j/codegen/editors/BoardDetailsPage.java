/*
 * Backs an Eclipse Forms details section for editing a Board's name and pin count. createContents
 * lays out two labelled text fields and tags each with the EMF attribute it edits.
 * selectionChanged takes the selected Board and fills the fields. modifyText reads the tag from
 * whichever field changed, converts the text by the attribute's type, sets it on the board with
 * eSet, and then calls markEditorDirty on the owning form page. initialize must run before
 * createContents, because the toolkit comes from the managed form, and selectionChanged must run
 * before any edit so that board is set.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.Board;
import PI4JModel.PI4JModelPackage;

import org.jallazo.pi4j.listener.InputVerifyListener;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class BoardDetailsPage implements IDetailsPage,ModifyListener {

	private IManagedForm managedForm;
	private Text txtBoardname;
	private Text txtNoofpins;
	/**
	 * The board being edited; it is null until the first selectionChanged, and modifyText writes
	 * every accepted edit into it.
	 */
	private Board board;

	private PIConfigurationFormPage piConfigurationFormPage;
	public BoardDetailsPage(PIConfigurationFormPage piConfigurationFormPage)
	{
		this.piConfigurationFormPage=piConfigurationFormPage;
	}
	@Override
	public void initialize(IManagedForm form) {
		managedForm = form;

	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit=managedForm.getToolkit();
		// FillLayout makes the one section take the whole area that the details part provides.
		parent.setLayout(new FillLayout());

		Section sctnBoardDetails = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnBoardDetails.setText("Board Details");

		Composite composite=toolkit.createComposite(sctnBoardDetails, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnBoardDetails.setClient(composite);
		// There are two columns, so each row pairs a right-aligned label with a text field that
		// grows horizontally.
		composite.setLayout(new GridLayout(2, false));
		// One verify listener instance is shared by both text fields.
		InputVerifyListener verifyListener=new InputVerifyListener();

		Label lblBoardName = new Label(composite, SWT.NONE);
		lblBoardName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,false, 1, 1));
		toolkit.adapt(lblBoardName, true, true);
		lblBoardName.setText("Board Name");

		txtBoardname = new Text(composite, SWT.BORDER);
		txtBoardname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));
		// The "EAttribute" key must match the one modifyText reads; there it names the feature to
		// set and decides the conversion by the feature's type.
		txtBoardname.setData("EAttribute",PI4JModelPackage.eINSTANCE.getBoard_Name());
		txtBoardname.addVerifyListener(verifyListener);
		txtBoardname.addModifyListener(this);
		toolkit.adapt(txtBoardname, true, true);

		Label lblNoOfPins = new Label(composite, SWT.NONE);
		lblNoOfPins.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,false, 1, 1));
		toolkit.adapt(lblNoOfPins, true, true);
		lblNoOfPins.setText("No of Pins");

		txtNoofpins = new Text(composite, SWT.BORDER);
		txtNoofpins.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));
		txtNoofpins.setData("EAttribute",PI4JModelPackage.eINSTANCE.getBoard_NoOfPins());
		txtNoofpins.addVerifyListener(verifyListener);
		txtNoofpins.addModifyListener(this);
		toolkit.adapt(txtNoofpins, true, true);

	}

	@Override
	public void dispose() {

	}

	@Override
	public void setFocus() {

	}

	/**
	 * The body is empty, so the calls from selectionChanged and refresh change nothing on screen.
	 */
	private void update()
	{


	}
	@Override
	public boolean setFormInput(Object input) {

		// Returning false tells the managed form that this page did not act on the form input; the
		// page gets its object only through selectionChanged.
		return false;

	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {

		// With an empty selection, getFirstElement gives null and board.getName below throws; an
		// element that is not a Board throws ClassCastException here.
		IStructuredSelection structuredSelection=(IStructuredSelection) selection;
		board= (Board) structuredSelection.getFirstElement();
		// setText fires modifyText, which writes the same value back into the board; that leaves
		// the editor clean. A board without a name shows an empty field, which is not stored.
		txtBoardname.removeModifyListener(this);
		txtBoardname.setText(board.getName() != null ? board.getName() : "");
		txtBoardname.addModifyListener(this);
		// The listener stays attached for this field, so setting the text runs modifyText: a count
		// of 40 shows as "40", is parsed back to 40, and markEditorDirty is called.
		txtNoofpins.setText(Integer.toString(board.getNoOfPins()));
		update();
	}

	@Override
	public void commit(boolean onSave) {

	}

	@Override
	public boolean isDirty() {

		// The page always reports itself clean; edits are signalled only through markEditorDirty
		// in modifyText.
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
	public void modifyText(ModifyEvent e)
	{

		if(e.widget instanceof Text)
		{
			Text source=(Text) e.widget;
			String value=source.getText();
			EStructuralFeature feature=(EStructuralFeature) source.getData("EAttribute");

			// The attribute's type decides the conversion. For EInt the text is parsed, so "40" is
			// stored as the integer 40; an emptied field leaves the number as it is. Any other type
			// is stored as the raw string.
			if(feature.getEType().getName().equals("EInt"))
			{
				if(!value.isEmpty())
				{
					// Text that is not an int, such as "4a" or "3000000000", makes parseInt throw
					// NumberFormatException; the board keeps its old value and markEditorDirty
					// below is not reached.
					board.eSet(feature, Integer.parseInt(value));
				}
			}
			else
			{
				board.eSet(feature, value);
			}
		}
		else if(e.widget instanceof Combo)
		{



		}
		// This runs for every source widget, including a Combo; the editor turns dirty once the
		// model has changed.
		piConfigurationFormPage.markEditorDirty();

	}

}
