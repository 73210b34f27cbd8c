package org.jallazo.pi4j.codegen.editors;

import PI4JModel.Board;

import org.jallazo.pi4j.codegen.figures.PinBoardFigure;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Form page that hosts the master/details block and a board figure. It tracks its own dirty flag,
 * set when the details pages report an edit that changed the model, and cleared on save.
 */
public class PIConfigurationFormPage extends FormPage {
	private Resource resource;
	private boolean dirty;

	public PIConfigurationFormPage(String id, String title) {
		super(id, title);
	}

	/**
	 * The resource's first root must be a Board, because createFormContent casts contents.get(0).
	 */
	public PIConfigurationFormPage(FormEditor editor, String id, String title,Resource resource) {
		super(editor, id, title);
		this.resource = resource;
	}

	/**
	 * The editor input must be an IFileEditorInput, or the cast fails.
	 */
	protected void createFormContent(IManagedForm managedForm) {

		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();
		form.setText("Rasberry PI Configuration");
		Composite body = form.getBody();
		toolkit.decorateFormHeading(form.getForm());
		toolkit.paintBordersFor(body);
		managedForm.getForm().getBody().setLayout(new GridLayout(1, false));
		PiConfigurationMasterDetailsBlock masterBlock = new PiConfigurationMasterDetailsBlock(
				(IFileEditorInput) getEditorInput(), this);
		masterBlock.createContent(managedForm,resource);
		Composite composite = new Composite(body, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		// A fixed 100-pixel strip under the master/details block holds the board drawing.
		layoutData.heightHint = 100;
		composite.setLayoutData(layoutData);
		composite.setLayout(new FillLayout());
		Canvas canvas = new Canvas(composite, SWT.NONE);
		LightweightSystem lws = new LightweightSystem(canvas);
		Figure contents = new Figure();
		XYLayout contentsLayout = new XYLayout();
		contents.setLayoutManager(contentsLayout);
		Board board= (Board)  resource.getContents().get(0);
		PinBoardFigure figure=new PinBoardFigure(board);
		// A 40-pin board gets a 620-wide figure, and every other pin count gets 410; both are 75
		// high at offset 10,10.
		if(board.getNoOfPins() == 40){
			contentsLayout.setConstraint(figure, new Rectangle(10,10,620,75));
		}else{
		contentsLayout.setConstraint(figure, new Rectangle(10,10,410,75));
		}
		contents.add(figure);
		lws.setContents(contents);

	}
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Tells the editor to re-query isDirty, so the save state updates. A value written back
	 * unchanged, as when a details page is filled on selection, leaves the resource unmodified
	 * and the editor clean.
	 */
	public void markEditorDirty() {
		dirty = resource.isModified();
		getEditor().editorDirtyStateChanged();
	}

	/**
	 * This only clears the flag and notifies the editor; nothing is written to the resource here.
	 */
	public void doSave(IProgressMonitor monitor) {
		dirty = false;
		getEditor().editorDirtyStateChanged();
	}

}
