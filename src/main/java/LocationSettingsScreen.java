/*
 * Runs a settings menu with five fixed entries and routes every command through commandAction. A
 * HELP command shows the help text for the selected entry. An ITEM command starts that entry's
 * action. Any other command is matched by the screen it came from: the schedule form or one of the
 * two confirmation screens. Requests go to the navigator cast to MainController. MainController
 * later calls back onLocationEnabled, onLocationDisabled, onScheduleRestored, showSchedules or
 * onScheduleModified, and each callback shows a text form that leads back to the menu.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class LocationSettingsScreen extends BaseScreen implements Refreshable, ItemListener {

	/**
	 * Built in the constructor. The order of its entries fixes the indices that both switches in
	 * commandAction test.
	 */
	public Commands menu;

	/**
	 * The confirmation screens are built on first use and then reused. commandAction tells them
	 * apart by identity.
	 */
	private TextScreen enableConfirm = null;
	private TextScreen disableConfirm = null;

	/**
	 * Rebuilt on each call to showScheduleEditor. The four fields hold the values that
	 * saveSchedule reads.
	 */
	private ItemForm scheduleForm = null;
	private TimeField weekdayStartField, weekdayEndField, weekendStartField, weekendEndField;

	public LocationSettingsScreen( AppNavigator navigator, String title, String helpTitle, String helpText )
	{
		super( navigator, title, helpTitle, helpText );

		this.initMenu();
	}

	private void initMenu()
	{
		this.menu = null;
		this.menu = new Commands( "Ajustes", List.IMPLICIT, Labels.MENU );

		// Indices 0 to 4: enable, disable, edit schedule, query schedule, restore schedule.
		this.menu.append( "Localizable", null, Labels.ITEM );
		this.menu.append( "No localizable",null, Labels.ITEM );
		this.menu.append( "Modificar horario",  null, Labels.ITEM );
		this.menu.append( "Consultar horario", null, Labels.ITEM );
		this.menu.append( "Restaurar horario", null, Labels.ITEM );

		this.menu.setCommandListener( this );

		// In commandAction, super.helpCommand shows help for the selected item.
		this.menu.addCommand( Commands.defaultSelect );
		this.menu.addCommand( super.exitCommand );
		this.menu.addCommand( super.helpCommand );
	}

	public final void selectFirst() {
		if( this.menu != null )
			this.menu.selectIndex( 0 );
	}

	public final void showView()
	{
		// The menu is shown only once the locator list is loaded. Otherwise this only asks for the
		// list.
		if( ( (MainController)this.navigator ).locatorsLoaded() )
			this.navigator.show( this.menu );
		else
			( (MainController)this.navigator ).requestLocatorList( 1, 4 );
	}

	public final Displayable getDisplayable()
	{
		return this.menu;
	}

	// itemRefreshListener, control de reestablecimiento del comando de acción
	public final void 	refresh() {
		System.out.println("screenStateChanged ");
		scheduleForm.removeCommand( super.okCommand );
		scheduleForm.removeCommand( super.cancelCommand );
		scheduleForm.addCommand( super.okCommand );
		scheduleForm.addCommand( super.cancelCommand );
	}

	public final void 	onItemChanged( Item item ) {
		// Only logs. It has no effect on the form.
		System.out.println(" itemStateChanged "+item.getLabel()+" - "+item.value);
	}

	public final void commandAction( Command c, Displayable d )
	{
		System.out.println("**Command "+c.getLabel()+"  ** "+c.getCommandType()+"  ** "+c.toString());
		// HELP from helpCommand and every ITEM command end in this switch. Other commands, and
		// HELP from any other command, fall through to the dispatch by displayable below.
		switch( c.getCommandType() )
		{
			case Command.HELP:
				// A HELP command other than helpCommand leaves the switch and goes on to the
				// dispatch by displayable.
				if (c==this.helpCommand) {
					switch (this.menu.getSelectedIndex()) {
						case 0:
							super.showTextScreen( "Localizable", "Seleccione esta opci\u00F3n para permitir que sus localizadores puedan localizarle dentro de los horarios que les tenga asignados." ,this.menu );
							return;
						case 1:
							super.showTextScreen( "No localizable", "Seleccione esta opci\u00F3n para evitar que nadie pueda localizarle." ,this.menu );
							return;
						case 2:
							super.showTextScreen( "Modificar horario", "Modifique los par\u00E1metros de los horarios dentro de los cuales podr\u00E1n localizarle los tel\u00E9fonos que usted haya autorizado." ,this.menu );
							return;
						case 3:
							super.showTextScreen( "Consultar horario", "Conozca los horarios en que usted estar\u00E1 localizable por las personas que haya autorizado." ,this.menu );
							return;
						case 4:
							super.showTextScreen( "Restaurar horario", "Seleccione esta opci\u00F3n para volver a estar localizable durante las 24 horas del d\u00EDa y los 7 d\u00EDas de la semana.", this.menu );
							return;
					}
					// A selection outside 0 to 4 shows nothing.
					return;
				}
				break;
			case Command.ITEM:

				switch( this.menu.getSelectedIndex() )
				{
					case 0:
						// Enable, disable, edit and restore each need at least one locator. The
						// query entry (case 3) runs without this check.
						if( ( (MainController) this.navigator ).getLocatorCount() > 0 )
							this.showEnableAlert();
						else this.navigator.showTextScreen( "Error", "No tiene contactos que le puedan localizar para modificar su estado de localizaci\u00F3n.", this.menu );
						return;
					case 1:
						if( ( (MainController) this.navigator ).getLocatorCount() > 0 )
							this.showDisableAlert();
						else this.navigator.showTextScreen( "Error", "No tiene contactos que le puedan localizar para modificar su estado de localizaci\u00F3n.", this.menu );
						return;
					case 2:
						if( ( (MainController) this.navigator ).getLocatorCount() > 0 )
							this.showScheduleEditor();
						else this.navigator.showTextScreen( "Error", "No tiene usuarios que le puedan localizar para modificar su horario de localizaci\u00F3n.", this.menu );
						return;
					case 3:
						this.requestScheduleQuery();
						return;
					case 4:
						if( ( (MainController) this.navigator ).getLocatorCount() > 0 )
							this.requestRestoreSchedule();
						else this.navigator.showTextScreen( "Error", "No tiene usuarios que le puedan localizar para restaurar su horario de localizaci\u00F3n.", this.menu );
						return;
				}
				// An ITEM command never reaches the dispatch by displayable.
				return;

			default:


		}

		// On the schedule form, OK saves the schedule and any other command returns to the menu
		// without saving.
		if( d == this.scheduleForm ) {
			if( c == this.okCommand )
				this.saveSchedule();
			else
				this.navigator .show( this.menu );
		}
		else if( d == this.enableConfirm )
		{
			// On a confirmation screen, any command except cancel counts as confirming.
			if( c == this.cancelCommand )
				this.navigator.show( this.menu );
			else
				requestEnable();
		}
		else if( d == this.disableConfirm ) {
			if( c == this.cancelCommand )
				this.navigator.show(this.menu);
			else
				requestDisable();
		}
		else
			super.commandAction( c, d );
	}

	private void showEnableAlert()
	{
		if( this.enableConfirm == null )
		{
			// The title and prompt are set once, when the screen is first built.
			enableConfirm = new TextScreen("Ajustes", "\u00BFDesea permitir que lo localicen?", null, Labels.TEXT_SCREEN );
			enableConfirm.addCommand( super.okCommand );
			enableConfirm.addCommand( super.cancelCommand );
			enableConfirm.setCommandListener( this );
			enableConfirm.setText("\u00BFDesea permitir que lo localicen?", Labels.TEXT);
		}

		this.navigator.show( this.enableConfirm );
	}

	private void showDisableAlert()
	{
		if( this.disableConfirm == null ) {
			disableConfirm = new TextScreen("Ajustes", "\u00BFDesea no ser localizado?", null, Labels.TEXT_SCREEN);
			disableConfirm.addCommand(super.okCommand);
			disableConfirm.addCommand(super.cancelCommand);
			disableConfirm.setCommandListener(this);
			disableConfirm.setText("\u00BFDesea no ser localizado?", Labels.TEXT);
		}

		this.navigator.show( this.disableConfirm );
	}

	private void requestEnable()
	{
		( (MainController) this.navigator ).requestLocalizable( 4, 4, this.menu );
	}

	/**
	 * Callback after an enable request has gone through.
	 */
	public final void 	onLocationEnabled()
	{
		this.navigator.showTextForm( "Ajustes", "Localizaci\u00F3n activada.", this.menu );
	}

	/**
	 * Callback after a disable request has gone through.
	 */
	public final void 	onLocationDisabled(){
		this.navigator.showTextForm("Ajustes", "Localizaci\u00F3n desactivada.", this.menu);
	}

	private void requestDisable()
	{
		( (MainController) this.navigator ).requestNoLocalizable( 4, 4, this.menu );
	}

	private void requestScheduleQuery(){
		( (MainController) this.navigator ).requestSchedule( 4, 4 );
	}

	private void requestRestoreSchedule(){
		( (MainController) this.navigator ).requestScheduleReset( 4, 4 );
	}

	public final void 	onScheduleRestored()
	{
		navigator.showTextForm("Ajustes", "Horario de localizacion restaurado: Lunes a Domingo de 00:00 a 23:59", this.menu );
	}

	/**
	 * Every element of horarios must be a LocationBatch. Only the first count entries of each
	 * batch are read. Each batch adds its label, then one line per entry, then a blank line. For
	 * example, a batch labelled L with one entry gives "L\n  d1 a d2: t1 a t2\n\n". An empty
	 * vector leaves only the header.
	 */
	public final void 	showSchedules( java.util.Vector horarios)
	{
		System.out.println( "horarioCorrectly" );
		String textomElem;
		String infoHorario = "";
		infoHorario += "Los siguientes n\u00FAmeros pueden localizarte en estos horarios:\n\n";

		for( int indEntr = 0; indEntr < horarios.size(); indEntr ++  )
		{
			textomElem= "";
			LocationBatch ls = (LocationBatch) horarios.elementAt( indEntr );
			textomElem+=  ls.label;

			for( int i = 0; i< ls.count; i++ ){
				textomElem=textomElem+
						"\n  "+ls.entries[i].dayStart.toString()+" a "+ls.entries[i].dayEnd.toString()+": "+
						ls.entries[i].timeStart.toString()+
						" a "+ls.entries[i].timeEnd.toString();
			}
			textomElem+="\n\n";

			System.out.println( " textomElem "+indEntr+textomElem );
			infoHorario+=textomElem;

		}
		System.out.println( " infoHorario "+infoHorario );
		this.navigator.showTextForm( "Consultar horario", 	infoHorario, this.menu );
	}

	private void showScheduleEditor()
	{
		java.util.Date startWeekdays = new java.util.Date( 0 );
		java.util.Date endWeekdays = new java.util.Date(0);
		this.scheduleForm = new ItemForm( "Modificar horario", Labels.FORM );

		TextElement labelStartWeekdays = new TextElement( null, "Lun. a Vie. desde:", Labels.LABEL );
		TextElement labelEndWeekdays = new TextElement( null, "Lun. a Vie. hasta:", Labels.LABEL );
		TextElement labelStartWeekend = new TextElement( null, "S\u00E1b. a Dom. desde:", Labels.LABEL );
		TextElement labelEndWeekend = new TextElement( null, "S\u00E1b. a Dom. hasta:", Labels.LABEL );

		// Each field starts by showing the placeholder "hh:mm". saveSchedule treats that
		// placeholder as "not filled in".
		this.weekdayStartField = new TimeField( "", 2, null, Labels.TIME );
		this.weekdayEndField = new TimeField( "", 2, null, Labels.TIME );
		this.weekendStartField =  new TimeField( "", 2, null, Labels.TIME );
		this.weekendEndField =  new TimeField( "", 2, null, Labels.TIME );

		this.weekdayStartField .setText("hh:mm");
		this.weekendStartField .setText("hh:mm");
		this.weekdayEndField.setText("hh:mm");
		this.weekendEndField.setText("hh:mm");

		this.scheduleForm.appendItem(labelStartWeekdays);
		this.scheduleForm.appendItem(this.weekdayStartField );
		this.scheduleForm.appendItem(labelEndWeekdays);
		this.scheduleForm.appendItem(this.weekdayEndField);
		this.scheduleForm.appendItem(labelStartWeekend);
		this.scheduleForm.appendItem(this.weekendStartField);
		this.scheduleForm.appendItem(labelEndWeekend);
		this.scheduleForm.appendItem(this.weekendEndField);


		// The same remove-then-add step as in refresh, so each command is on the form once.
		this.scheduleForm.removeCommand( super.okCommand );this.scheduleForm.removeCommand( super.cancelCommand );
		this.scheduleForm.addCommand( super.okCommand );
		this.scheduleForm.addCommand( super.cancelCommand );

		// The form reports item changes and key events back to this screen.
		this.scheduleForm.itemListener = this;
		this.scheduleForm.setCommandListener( this );
		this.scheduleForm.keyListener = this;
		// Selects the first item, so the form opens on the weekday start label.
		scheduleForm.selectIndex( 0 );

		this.navigator.show( this.scheduleForm );
	}

	/**
	 * If any field still shows the placeholder, it reselects the first item and shows an error
	 * screen that returns to the form. Otherwise it sends five characters, indices 11 to 15, of
	 * each field value's string form. They go in the order weekday start, weekday end, weekend
	 * start, weekend end.
	 */
	private void saveSchedule(){
		System.out.println("infoHorario ");
		System.out.println(this.weekdayStartField.text.toString());

		// a field still showing the "hh:mm" placeholder has not been filled in
		if(this.weekdayStartField.text.toString().equals("hh:mm")||
				this.weekdayEndField.text.toString().equals("hh:mm")||
				this.weekendStartField.text.toString().equals("hh:mm")||
				this.weekendEndField.text.toString().equals("hh:mm"))
		{
			this.scheduleForm .selectIndex( 0 );
			this.navigator.showTextScreen( "Ajustes", "Debe introducir un horario.", this.scheduleForm );
		}
		else(
				(MainController)this.navigator).requestScheduleUpdate(
								4, 4,
								this.weekdayStartField.value.toString().substring(11,16),
								this.weekdayEndField.value.toString().substring(11,16),
								this.weekendStartField.value.toString().substring(11,16),
								this.weekendEndField.value.toString().substring(11,16)
		);
	}

	/**
	 * Callback after a schedule update has gone through.
	 */
	public final void 	onScheduleModified( )
	{
		this.navigator.showTextForm( "Ajustes", "Horario modificado.", this.menu );
	}

}
