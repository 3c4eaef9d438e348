/*
 * Reads an XML document whose root element holds "taller" elements into a list of TallerModel
 * objects, using a pull parser. parse puts the parser on the root start tag and hands it to
 * leerTalleres. leerTalleres walks the root's children, passing each "taller" to leerTaller and
 * discarding others with skip. Each readX helper consumes one element from start tag to end tag
 * through readText, so the parser is left on that END_TAG and the enclosing loop's next() moves
 * on.
 */
package es.privitor.quadre_targobank.parsers;

import android.util.Xml;

import es.privitor.quadre_targobank.models.TallerModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TalleresParser {
	//We don't use namespaces
    private static final String ns = null;
	
	/**
	 * The stream is closed in the finally block whether parsing succeeds or throws, so callers
	 * must not reuse it afterwards.
	 */
	public List<TallerModel> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(in, null);
            // Advances past the XML declaration and whitespace to the root START_TAG that
            // leerTalleres expects.
            parser.nextTag();
            return leerTalleres(parser);
        } finally {
            in.close();
        }
    }
	
	private List<TallerModel> leerTalleres(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<TallerModel> talleres = new ArrayList<TallerModel>();

        // This loop ends at the root's own END_TAG. Each child is fully consumed by leerTaller or
        // skip, so no inner END_TAG is seen here.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("taller")) {
                talleres.add(leerTaller(parser));
            } else {
                skip(parser);
            }
        }  
        return talleres;
    }
	
	private TallerModel leerTaller (XmlPullParser parser) throws XmlPullParserException, IOException {
		// With ns null, require checks only the event type and the tag name, not the namespace.
		parser.require(XmlPullParser.START_TAG, ns, "taller");
		TallerModel t = new TallerModel();
		
		// A tag that appears twice overwrites the earlier value. A tag that is absent leaves the
		// model's default.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			
			String tag = parser.getName();
			
			if (tag.equals("id")) {
				t.setId(readId(parser));
			} else if (tag.equals("tipoVisualizacion")) {
				t.setTipoVisualizacion(readTipoVisualizacion(parser));
			} else if (tag.equals("nombreES")) {
				t.setNombreES(readNombreES(parser));
			} else if (tag.equals("nombreCA")) {
				t.setNombreCA(readNombreCA(parser));
			} else if (tag.equals("direccionES")) {
				t.setDireccionES(readDireccionES(parser));
			} else if (tag.equals("direccionCA")) {
				t.setDireccionCA(readDireccionCA(parser));
			} else if (tag.equals("telefono")) {
				t.setTelefono(readTelefono(parser));
			} else if (tag.equals("cp")) {
				t.setCp(readCP(parser));
			} else if (tag.equals("poblacion")) {
				t.setPoblacion(readPoblacion(parser));
			} else if (tag.equals("latitud")) {
				t.setLatitud(readLatitud(parser));
			} else if (tag.equals("longitud")) {
				t.setLongitud(readLongitud(parser));
			} else if (tag.equals("horarios")) {
				t.setHorarios(readHorarios(parser));
			} else if (tag.equals("horariosES")) {
				t.setHorariosES(readHorariosES(parser));
			} else if (tag.equals("horariosCA")) {
				t.setHorariosCA(readHorariosCA(parser));
			} else {
				skip(parser);
			}
		}
		
		return t;
	}
	
	// Para los ID. Extrae el texto para el ID, y unesquialo desde el tag
	private Long readId(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "id");
		// An empty element such as <id/> gives "" from readText, and Long.parseLong("") throws
		// NumberFormatException. Text "42" gives 42.
		Long id = Long.parseLong(readText(parser));
		parser.require(XmlPullParser.END_TAG, ns, "id");

		return id;
	}
	
	// Internaliza un tag, cargando en él su texto correspondiente
	private String readTipoVisualizacion(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "tipoVisualizacion");
		String tipoVisualizacion = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "tipoVisualizacion");

		return tipoVisualizacion;
	}
	
	// Extrae el valor de una etiqueta, y lo unesquia desde el tag
	private String readNombreES(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "nombreES");
		String nombre = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "nombreES");
		
		return nombre;
	}
	
	// Extrae el valor de una etiqueta, y lo unesquia desde el tag
	private String readNombreCA(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "nombreCA");
		String nombre = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "nombreCA");
		
		return nombre;
	}
	
	private String readDireccionES(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "direccionES");
		String direccion = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "direccionES");
		
		return direccion;
	}
	
	private String readDireccionCA(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "direccionCA");
		String direccion = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "direccionCA");
		
		return direccion;
	}
	
	private String readTelefono(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "telefono");
		String telefono = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "telefono");
		
		return telefono;
	}
	
	private String readCP(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "cp");
		String cp = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "cp");
		
		return cp;
	}
	
	private String readPoblacion(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "poblacion");
		String cp = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "poblacion");
		
		return cp;
	}
	
	private Double readLatitud(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "latitud");
		// As with the id, an empty "latitud" makes parseDouble throw, while "41.38" gives 41.38.
		Double latitud = Double.parseDouble(readText(parser));
		parser.require(XmlPullParser.END_TAG, ns, "latitud");
		
		return latitud;
	}
	
	private Double readLongitud(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "longitud");
		Double longitud = Double.parseDouble(readText(parser));
		parser.require(XmlPullParser.END_TAG, ns, "longitud");
		
		return longitud;
	}
	
	private String readHorarios(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "horarios");
		String horarios = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "horarios");
		
		return horarios;
	}
	
	private String readHorariosES(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "horariosES");
		String horarios = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "horariosES");
		
		return horarios;
	}
	
	private String readHorariosCA(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "horariosCA");
		String horarios = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "horariosCA");
		
		return horarios;
	}
	
	/**
	 * Returns the element's text and leaves the parser on its END_TAG, which the caller's require
	 * checks. For <cp/> or <cp></cp>, next() is already the END_TAG, so "" is returned without
	 * moving further.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// nextTag moves from the text to the closing tag. Text followed by a child element
			// instead lands on a START_TAG and the caller's require fails.
			parser.nextTag();
		}
		return result;
	}
	
	// Sirve para mantener la estructura. Lee un elemento y lo salta si no lo sabemos reconocer
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// skip must start on the START_TAG of the element to discard.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counts open elements. For <a><b></b></a>: <a> gives 1, <b> gives 2, </b> gives 1,
		// </a> gives 0. It stops on a's END_TAG, so the caller's next() continues after it.
		int depth = 1;
		while (depth != 0) {
			// Text and other events fall through the switch unchanged.
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
