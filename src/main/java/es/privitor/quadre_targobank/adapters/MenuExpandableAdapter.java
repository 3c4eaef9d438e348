/*
 * Feeds an expandable list with menu groups and their child entries taken from a map, and turns
 * taps on those rows into screen launches, dialer calls or a web link. Every group and child
 * position is resolved by turning the map's key set into an array, so all indexes follow the map's
 * iteration order. The fixed group constants and the hardcoded child positions in the click chain
 * must match that order. The mostrarBanner flag picks between two sets of layouts for the banner,
 * emergency and ordinary group rows. Groups that act as plain links open their screen in
 * onGroupExpanded and collapse again at once, while the others expand and close every other group.
 */
package es.privitor.quadre_targobank.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.privitor.quadre_targobank.AjustesActivity;
import es.privitor.quadre_targobank.DeclararActivity;
import es.privitor.quadre_targobank.GruaActivity;
import es.privitor.quadre_targobank.LegalActivity;
import es.privitor.quadre_targobank.ListadoActivity;
import es.privitor.quadre_targobank.MapaActivity;
import es.privitor.quadre_targobank.MenuActivity;
import es.privitor.quadre_targobank.MiCocheActivity;
import es.privitor.quadre_targobank.NotificacionesActivity;
import es.privitor.quadre_targobank.QuadreApplication;
import es.privitor.quadre_targobank.QuadreBaseActivity;
import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.TalleresActivity;
import es.privitor.quadre_targobank.VideollamadaActivity;
import es.privitor.quadre_targobank.models.MenuElementoModel;
import es.privitor.quadre_targobank.models.MenuGrupoModel;

import java.util.List;
import java.util.Map;

// Adapter tanto del menú inferior como del lateral
public class MenuExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Fixed group positions used by the expand, collapse and group-view logic; they are indexes
     * into the key order of elementos, not ids, so reordering the map changes which group each
     * constant names.
     */
    private static final int GRUPO_BANNER = 0;
    private static final int GRUPO_URGENCIAS = 1;
    private static final int GRUPO_INICIO = 2;
    private static final int GRUPO_NOTIFICACIONES = 3;
    private static final int GRUPO_CONTACTO = 4;
    private static final int GRUPO_AUTO = 5;
    private static final int GRUPO_SALUD = 6;
    private static final int GRUPO_ENLACE = 7;
    private static final int GRUPO_AJUSTES = 8;
    private static final int GRUPO_LEGAL = 9;


    /**
     * Groups in display order mapped to their child entries; getGroup, getChild, getChildrenCount
     * and getGroupView all index into its key set.
     */
    private Map<MenuGrupoModel, List<MenuElementoModel>> elementos;
    /**
     * Obtained from the activity in the constructor and used to inflate every group and child row.
     */
    public LayoutInflater minflater;
    /**
     * Host activity used to start intents, choose transitions, read string resources and reach its
     * expandbleLis list to collapse groups; the click listeners created in getChildView capture
     * it.
     */
    public QuadreBaseActivity activity;
    /**
     * When false, the banner group shows a placeholder and the *_lateral layouts are used for the
     * emergency and ordinary group rows; when true, the banner loads, Inicio is replaced by the
     * placeholder, and the other layouts are used.
     */
    private boolean mostrarBanner;


    /**
     * The map reference is stored as passed, so later changes to that map show up on the next call
     * that indexes into it.
     */
    public MenuExpandableAdapter(Map<MenuGrupoModel, List<MenuElementoModel>> elementos, QuadreBaseActivity activity, boolean mostrarBanner) {
        this.elementos = elementos;
        this.activity = activity;
        minflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.mostrarBanner=mostrarBanner;
    }

    /**
     * Ids come from each model's getId, so reporting stable ids only holds while those ids are
     * unique among groups and among each group's children.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public MenuElementoModel getChild(int groupPosition, int childPosititon) {
        // The key set is turned into an array on each call, so group position 2 is the third key
        // in iteration order; an index past the end throws ArrayIndexOutOfBoundsException, and a
        // child index past the list size throws from List.get.
        MenuGrupoModel modelGrupo = elementos.keySet().toArray(new MenuGrupoModel[0])[groupPosition];
        MenuElementoModel modelElemento = elementos.get(modelGrupo).get(childPosititon);
        return modelElemento;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The model and both positions are held in final locals so the anonymous click listeners
        // below can capture them.
        final MenuElementoModel model = getChild(groupPosition, childPosition);
        final int posicionElemento = childPosition;
        final int posicionGrupo = groupPosition;

        View holdedView = convertView;
        Holder holder;
        // A freshly inflated row gets a new Holder whose positions start at -1, so the refill
        // check below always passes on first use.
        if (holdedView == null) {
            holdedView = minflater.inflate(R.layout.menu_child_item, null);
            holder = new Holder();
            holdedView.setTag(holder);
        } else {
            holder = (Holder) holdedView.getTag();
        }

        // Solo se vuelve a rellenar la vista si ha cambiado de posición
        if (holder.posicionElemento != posicionElemento || holder.posicionGrupo != posicionGrupo) {
            // The holder records the position it was filled for; a recycled row bound again to the
            // same group and child skips every findViewById, text update and listener creation
            // below.
            holder.posicionElemento = posicionElemento;
            holder.posicionGrupo = posicionGrupo;

            holder.texto = holdedView.findViewById(R.id.textView1);
            holder.texto.setText(model.getNombre());

            holder.descripcion = holdedView.findViewById(R.id.textView2);
            holder.descripcion.setText(model.getDescripcion());

            holder.textSubseccion = holdedView.findViewById(R.id.textSubseccion);
            // Child 3 of group 5 shows the menu_otros_servicios heading, the first child of group
            // 6 shows menuQuadre, and the last child of group 6 shows menuOtros; all other rows
            // hide the heading. The first-child test runs first, so if group 6 had a single child
            // (index 0 equals count 1 minus 1) it would show menuQuadre, not menuOtros.
            if (posicionGrupo == 5 && posicionElemento==3)
            {
                holder.textSubseccion.setVisibility(View.VISIBLE);
                holder.textSubseccion.setText(R.string.menu_otros_servicios);
            } else
            if (posicionGrupo==6 && posicionElemento==0)
            {
                holder.textSubseccion.setVisibility(View.VISIBLE);
                holder.textSubseccion.setText(activity.getString(R.string.menuQuadre));
            } else
            if (posicionGrupo==6 && posicionElemento==getChildrenCount(6)-1)
            {
                holder.textSubseccion.setVisibility(View.VISIBLE);
                holder.textSubseccion.setText(activity.getString(R.string.menuOtros));
            } else
                holder.textSubseccion.setVisibility(View.GONE);

            // The else-if chain maps fixed (group, child) pairs to actions and sends anything
            // unmatched to ListadoActivity; only group 6 uses a position worked out at bind time.
            // Example: with four children in group 6, child 3 opens the map with FARMACIAS and
            // children 0 to 2 open the listing.
            if (posicionGrupo == 1 && posicionElemento == 0) {
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Screen launches pass the model's getIdQuadre as a string under
                        // ID_SECCION and its name under TEXT_CABECERA for the target screen's
                        // header.
                        Intent i = new Intent(activity, GruaActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        // The transition depends on whether the current activity's layout contains
                        // layoutOpaco: if it does, the new screen uses from_left/to_right,
                        // otherwise from_right/to_left. The same test follows every launch in this
                        // adapter.
                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else if (posicionGrupo == 1 && posicionElemento == 1) {
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed and the user must still confirm; the number is run
                        // through Uri.encode before being parsed into the tel: URI.
                        Intent callIntent = new Intent();
                        callIntent.setAction(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + Uri.encode("0034900000000")));
                        try {
                            activity.startActivity(callIntent);
                        } catch (ActivityNotFoundException activityException){
                            // Sin marcador: se ofrece guardar el número como contacto
                            Intent mIntent = new Intent(Intent.ACTION_INSERT);
                            // The contact name joins two string resources with " - ", and the same
                            // number used for dialing is prefilled as the phone.
                            mIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            mIntent.putExtra(ContactsContract.Intents.Insert.NAME, activity.getString(R.string.menu_contacto) + " - " + activity.getResources().getString(R.string.menuUrgenciasMedicas));
                            mIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "0034900000000");
                            activity.startActivity(mIntent);
                        }
                    }
                });
            } else if (posicionGrupo == 4 && posicionElemento == 0) {
                // Group 4 child 0 opens MapaActivity with the OFICINAS extra set and BUSCAR_EN
                // holding the entry name, alongside the usual section id and header.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, MapaActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        bundle.putString("OFICINAS", "OFICINAS");
                        bundle.putString("BUSCAR_EN", model.getNombre());
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else if (posicionGrupo == 4 && posicionElemento == 1) {
                // Same dial-or-save-contact flow as the group 1 entry, with its own number and a
                // contact name built from a fixed prefix plus menuAtencion.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callIntent = new Intent();
                        callIntent.setAction(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + Uri.encode("900000000")));
                        try {
                            activity.startActivity(callIntent);
                        } catch (ActivityNotFoundException activityException){
                            Intent mIntent = new Intent(Intent.ACTION_INSERT);
                            mIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            mIntent.putExtra(ContactsContract.Intents.Insert.NAME, "examplebank - " + activity.getResources().getString(R.string.menuAtencion));
                            mIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "900000000");
                            activity.startActivity(mIntent);
                        }
                    }
                });
            } else if (posicionGrupo == 4 && posicionElemento == 2) {
                // Same flow again for child 2, with its own number and menuAtencionExtranjero in
                // the contact name.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callIntent = new Intent();
                        callIntent.setAction(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + Uri.encode("0034900000000")));

                        try {
                            activity.startActivity(callIntent);
                        } catch (ActivityNotFoundException activityException){
                            Intent mIntent = new Intent(Intent.ACTION_INSERT);
                            mIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            mIntent.putExtra(ContactsContract.Intents.Insert.NAME, "examplebank - " + activity.getResources().getString(R.string.menuAtencionExtranjero));
                            mIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "0034900000000");
                            activity.startActivity(mIntent);
                        }
                    }
                });
            } else if (posicionGrupo == 4 && posicionElemento == 3) {
                // Child 3 of group 4 opens VideollamadaActivity with the usual section id and
                // header extras.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, VideollamadaActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else if (posicionGrupo == 5 && posicionElemento == 0) {
                // Group 5 children 0 to 2 open GruaActivity, DeclararActivity and TalleresActivity
                // with the same extras; child 0 here launches the same screen as child 0 of group
                // 1.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, GruaActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else if (posicionGrupo == 5 && posicionElemento == 1) {
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, DeclararActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else if (posicionGrupo == 5 && posicionElemento == 2) {
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, TalleresActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else if (posicionGrupo == 5 && posicionElemento == 3) //MAPA
            {
                // Child 3 of group 5, the same row that gets the menu_otros_servicios heading,
                // opens MapaActivity with the GASOLINERAS extra and no BUSCAR_EN term.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, MapaActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        bundle.putString("GASOLINERAS", "GASOLINERAS");
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else if (posicionGrupo == 5 && posicionElemento == 4) {
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Child 4 opens MiCocheActivity with an empty bundle, so neither section
                        // id nor header reaches that screen.
                        Intent i = new Intent(activity, MiCocheActivity.class);
                        Bundle bundle = new Bundle();
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else if (posicionGrupo == 5 && posicionElemento == 5) //TRAFICO
            {
                // Child 5 opens MapaActivity with the TRAFFIC extra, following the same pattern as
                // the other map entries.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, MapaActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        bundle.putString("TRAFFIC", "TRAFFIC");
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else if (posicionGrupo == 6 && posicionElemento == getChildrenCount(6)-1) //FARMACIA
            {
                // getChildrenCount(6) is read at bind time, so whichever child is last in group 6
                // opens the map with FARMACIAS; adding a child to that group moves this action to
                // the new last entry.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, MapaActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        bundle.putString("FARMACIAS", "FARMACIAS");
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            } else {
                // Default for every unmatched row: ListadoActivity gets the section id, the name
                // as both header and BUSCAR_EN search term, and the description as subtitle.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, ListadoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID_SECCION", String.valueOf(model.getIdQuadre()));
                        bundle.putString("TEXT_CABECERA", model.getNombre());
                        bundle.putString("TEXT_SUBTITULO", model.getDescripcion());
                        bundle.putString("BUSCAR_EN", model.getNombre());
                        i.putExtras(bundle);
                        activity.startActivity(i);

                        if (activity.findViewById(R.id.layoutOpaco) != null)
                            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        else
                            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

                    }
                });
            }


            // An icon value of -1 means no icon and removes the icon container from layout; any
            // other value is used directly as a background resource id.
            holder.layoutIcono = (LinearLayout) holdedView.findViewById(R.id.layoutIcono);
            if (model.getIcono() == -1) {
                holder.layoutIcono.setVisibility(View.GONE);
            } else {
                holder.layoutIcono.setVisibility(View.VISIBLE);
                holder.layoutIcono.setBackgroundResource(model.getIcono());
            }

            // Esconder los campos vacíos
            if (holder.texto.getText() == null || holder.texto.getText().toString().equals(""))
                holder.texto.setVisibility(View.GONE);
            else
                holder.texto.setVisibility(View.VISIBLE);

            // The check runs after setText, so a null or empty description from the model hides
            // the second line instead of leaving blank space.
            if (holder.descripcion.getText() == null || holder.descripcion.getText().toString().equals(""))
                holder.descripcion.setVisibility(View.GONE);
            else
                holder.descripcion.setVisibility(View.VISIBLE);


            // The divider between children is hidden on the last child of a group and shown on all
            // the others.
            LinearLayout separador = (LinearLayout) holdedView.findViewById(R.id.layoutSeparadorElementos);
            if (isLastChild) {
                separador.setVisibility(View.GONE);
            } else {
                separador.setVisibility(View.VISIBLE);
            }
        }
        return holdedView;
    }

    /**
     * Stored on each row view through setTag; posicionGrupo and posicionElemento record which
     * child the row was last filled for, with -1 meaning it has never been filled.
     */
    public class Holder {
        public TextView texto, descripcion, textSubseccion;
        public LinearLayout layoutIcono;
        public int posicionElemento = -1;
        public int posicionGrupo = -1;
    }

    /**
     * Returning false keeps the list from treating children as selectable; each row acts only
     * through the OnClickListener set in getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the list mapped to the group at this index; getChildView calls it with 6 to find
        // the last child of that group.
        return elementos.get(getGroup(groupPosition)).size();
    }

    @Override
    public MenuGrupoModel getGroup(int groupPosition) {
        // Uses the same key-array lookup as getChild, so group and child positions agree for the
        // same map state.
        return (MenuGrupoModel) elementos.keySet().toArray(new MenuGrupoModel[0])[groupPosition];
    }

    @Override
    public int getGroupCount() {
        // One group per map key, including the banner and emergency groups at indexes 0 and 1.
        return elementos.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Link-style groups never stay expanded, so collapsing them skips the base call; only the
        // expandable groups reach super.onGroupCollapsed.
        if (groupPosition == GRUPO_BANNER)
            return;

        if (groupPosition == GRUPO_INICIO)
            return;

        if (groupPosition == GRUPO_ENLACE)
            return;

        if (groupPosition == GRUPO_AJUSTES)
            return;

        if (groupPosition == GRUPO_NOTIFICACIONES)
            return;

        if (groupPosition == GRUPO_LEGAL)
            return;

        super.onGroupCollapsed(groupPosition);
    }


    @Override
    public void onGroupExpanded(int groupPosition) {
        // The banner group does nothing on expand; taps on it are handled by the listener set on
        // the banner view in getGroupView.
        if (groupPosition == GRUPO_BANNER)
            return;

        // Inicio starts MenuActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the current
        // activity, so this screen is removed from the back stack.
        if (groupPosition == GRUPO_INICIO) {
            Intent i = new Intent(activity, MenuActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
            activity.finish();
            // overridePendingTransition is called right after startActivity and finish, which is
            // when the framework picks up the animation pair.
            if (activity.findViewById(R.id.layoutOpaco) != null)
                activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
            else
                activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

            super.onGroupExpanded(groupPosition);

            // Collapsing from inside the expand callback makes the header act like a button: it
            // fires once and the group is back in its collapsed state.
            activity.expandbleLis.collapseGroup(groupPosition);
            return;
        }

        if (groupPosition == GRUPO_ENLACE) {
            // The link group hands its web address to whatever app handles ACTION_VIEW, then
            // collapses like the other link-style groups.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bank.example"));
            activity.startActivity(i);

            if (activity.findViewById(R.id.layoutOpaco) != null)
                activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
            else
                activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

            super.onGroupExpanded(groupPosition);

            activity.expandbleLis.collapseGroup(groupPosition);
            return;
        }

        // Ajustes, Notificaciones and Legal each open their own screen with a header string under
        // TEXT_CABECERA and then collapse the same way.
        if (groupPosition == GRUPO_AJUSTES) {
            Intent i = new Intent(activity, AjustesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("TEXT_CABECERA", activity.getResources().getString(R.string.ajustesAjustes));
            i.putExtras(bundle);
            activity.startActivity(i);

            if (activity.findViewById(R.id.layoutOpaco) != null)
                activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
            else
                activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

            super.onGroupExpanded(groupPosition);

            activity.expandbleLis.collapseGroup(groupPosition);
            return;
        }

        if (groupPosition == GRUPO_NOTIFICACIONES) {
            Intent i = new Intent(activity, NotificacionesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("TEXT_CABECERA", activity.getResources().getString(R.string.menuNotificaciones));
            i.putExtras(bundle);
            activity.startActivity(i);

            if (activity.findViewById(R.id.layoutOpaco) != null)
                activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
            else
                activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

            super.onGroupExpanded(groupPosition);

            activity.expandbleLis.collapseGroup(groupPosition);
            return;
        }

        if (groupPosition == GRUPO_LEGAL) {
            Intent i = new Intent(activity, LegalActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("TEXT_CABECERA", activity.getResources().getString(R.string.ajustesNotaLegal));
            i.putExtras(bundle);
            activity.startActivity(i);

            if (activity.findViewById(R.id.layoutOpaco) != null)
                activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
            else
                activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);

            super.onGroupExpanded(groupPosition);

            activity.expandbleLis.collapseGroup(groupPosition);
            return;
        }

        // Collapse all other groups
        for (int i = 0 ; i < getGroupCount() ; i++) {
            if (i != groupPosition)
                activity.expandbleLis.collapseGroup(i);
        }

        // Only one expandable group stays open at a time: every other index is collapsed before
        // the base call. Example: expanding group 5 of 10 collapses 0 to 4 and 6 to 9, including
        // link-style groups that are already closed.
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the group model, and hasStableIds depends on them being unique.
        return getGroup(groupPosition).getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View holdedView = convertView;
        // Every branch inflates a new view and ignores convertView, so no listener, badge or
        // checked state carries over from a recycled header.
        if (groupPosition == GRUPO_BANNER) {
            if (!mostrarBanner)
            {
                // With the banner off, a placeholder layout is inflated and given no click
                // listener, so position 0 still exists without acting on taps.
                holdedView = minflater.inflate(R.layout.banner_oculto, null);
                holdedView.setOnClickListener(null);
            }
            else {
                holdedView = minflater.inflate(R.layout.banner, null);
                // A tap opens the banner_url string with ACTION_VIEW in whatever app handles it.
                holdedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.banner_url)));
                        activity.startActivity(i);
                    }
                });
                ImageView imagenBanner = (ImageView) holdedView.findViewById(R.id.layoutBanner);
                // Picasso loads the image from the banner_dinamico string and shows imagen_fija_ta
                // both while loading and if the load fails.
                Picasso.get()
                        .load(activity.getString(R.string.banner_dinamico))
                        .placeholder(R.drawable.imagen_fija_ta)
                        .error(R.drawable.imagen_fija_ta)
                        .into(imagenBanner);
            }
        } else if (groupPosition == GRUPO_URGENCIAS) {
            // The emergency header uses urgencias_lateral when the banner is off and urgencias
            // when it is on; it gets no text or listener here.
            if (!mostrarBanner) {
                holdedView = minflater.inflate(R.layout.urgencias_lateral, null);
            }
            else {
                holdedView = minflater.inflate(R.layout.urgencias, null);
            }

        }
        else {
            CheckedTextView texto = null;
            int idLayout = 0;

            // With the banner on, Inicio returns the placeholder early. Otherwise Inicio, like
            // every group shown without the banner, uses menu_lateral_group_item, and groups shown
            // with the banner use menu_group_item.
            if (groupPosition == GRUPO_INICIO) {
                if (mostrarBanner) {
                    return minflater.inflate(R.layout.banner_oculto, null);
                }
                idLayout = R.layout.menu_lateral_group_item;
            } else if (!mostrarBanner) {
                idLayout = R.layout.menu_lateral_group_item;
            } else  {
                idLayout = R.layout.menu_group_item;
            }

            holdedView = minflater.inflate(idLayout, null);
            texto = (CheckedTextView) holdedView.findViewById(R.id.textView1);

            // Same key-array lookup as getGroup, giving the model whose name and icon fill this
            // row.
            MenuGrupoModel model = (MenuGrupoModel) elementos.keySet().toArray(new MenuGrupoModel[0])[groupPosition];
            texto.setText(model.getNombre());

            TextView textNotificacionesNoLeidas = holdedView.findViewById(R.id.textNotificacionesNoLeidas);
            // The badge view is null-checked because not every layout has it; it is shown only on
            // the notifications group and reads the unread count from QuadreApplication.
            if (textNotificacionesNoLeidas != null)
                if (groupPosition == GRUPO_NOTIFICACIONES) {
                    int notificacionesNoLeidas = ((QuadreApplication) activity.getApplicationContext()).notificacionesNoLeidas;
                    // Example: a count of 3 shows the badge reading "3"; a count of 0 hides it,
                    // though its text is still set to "0".
                    if (notificacionesNoLeidas > 0)
                        textNotificacionesNoLeidas.setVisibility(View.VISIBLE);
                    else
                        textNotificacionesNoLeidas.setVisibility(View.GONE);
                    textNotificacionesNoLeidas.setText(String.valueOf(notificacionesNoLeidas));
                } else
                    textNotificacionesNoLeidas.setVisibility(View.GONE);

            LinearLayout separador = (LinearLayout) holdedView.findViewById(R.id.layoutSeparador);

            // Link-style groups get the menu_indicator_no end icon, stay unchecked and always show
            // the divider, since they never stay expanded.
            if (groupPosition == GRUPO_ENLACE || groupPosition == GRUPO_AJUSTES || groupPosition == GRUPO_INICIO || groupPosition == GRUPO_NOTIFICACIONES || groupPosition == GRUPO_LEGAL) {
                texto.setCompoundDrawablesWithIntrinsicBounds(model.getIcono(), 0, R.drawable.menu_indicator_no, 0);
                texto.setChecked(false);
                separador.setVisibility(View.VISIBLE);
            }else {
                // Expandable groups get menu_indicator and are checked while expanded; the divider
                // is hidden under an expanded group, where its children follow, and under the
                // final group.
                texto.setCompoundDrawablesWithIntrinsicBounds(model.getIcono(), 0, R.drawable.menu_indicator, 0);
                texto.setChecked(isExpanded);
                if (isExpanded || groupPosition == getGroupCount() - 1)
                    separador.setVisibility(View.GONE);
                else
                    separador.setVisibility(View.VISIBLE);
            }
        }


        return holdedView;
    }

}
