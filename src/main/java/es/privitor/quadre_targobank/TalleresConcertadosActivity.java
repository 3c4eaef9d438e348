package es.privitor.quadre_targobank;

/**
 * The partner workshops: DeclararActivity's screen with their text.
 */
public class TalleresConcertadosActivity extends DeclararActivity {

	@Override
	protected int texto() {
		return R.string.talleres_concertados_texto;
	}
}
