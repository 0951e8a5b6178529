import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Turns an XML reply into a Vector whose content depends on op_type. Parsers that meet an ERROR
 * row with a code attribute return only "ERROR", the code and the element text.
 */
public final class XmlResponseParser
{
	private boolean fromResource = true;
	private DataInputStream input = null;
	private String encoding = "ISO-8859-1";

	public XmlResponseParser(boolean fromResource, DataInputStream input)
	{
		this.fromResource = fromResource;
		this.input = input;
	}

	/**
	 * Reads the bundled datos.xml when fromResource is set; otherwise it reads the given stream as
	 * ISO-8859-1. Returns null on IOException. An unknown op_type leaves an empty Vector. Runtime
	 * exceptions from the parsers' row offsets are not caught here.
	 */
	public final Vector parseResponse(int op_type)
	{
		Vector result = new Vector(10,1);
		Vector v = null;
		ByteArrayInputStream inputStream = null;
		InputStreamReader reader = null;
		Token token;
		StringBuffer abuffer = new StringBuffer();
		int iChar = 0;
		try
		{
			//Divido en dos las acciones usando diferentes LECTORES para las dos.
			if(fromResource)
			{
				reader = new InputStreamReader (getClass().getResourceAsStream("datos.xml"));
			}
			else
			{
				reader = new InputStreamReader(input, encoding);
			}
			
				while((iChar = reader.read()) != -1)
				{
					// Every '&' becomes "%26" before tokenizing, so XmlReader never sees an entity
					// reference. Values containing '&' come back with "%26" in them.
					if( ((char)iChar) == '&')
					{
						abuffer.append("%26");
					}
					else
					{
						abuffer.append((char)iChar);
					}
				}
				System.out.println("BUFFER :"+abuffer.toString());
				inputStream = new ByteArrayInputStream(abuffer.toString().getBytes(encoding));
				
				// Only FAF start tags trigger parsing. If several appear, the result of the last
				// one is returned.
				XmlReader reader2 = new XmlReader(new InputStreamReader(inputStream, encoding));
				
				// tipo 8: fin del documento, tipo 64: etiqueta de apertura
				while ((token = reader2.nextToken()).type != 8)			
				{
					String tagName;
					if (token.type == 64)
					{
						tagName = token.getName();
						if (tagName != null && tagName.equals("FAF"))
						{
							switch(op_type)
							{
								case 0:
									v = parseAttributes(reader2);
									break;
								case 1:
									v = parseMapPoints(reader2);
									break;
								case 2:
									v = parseServices(reader2);
									break;
								case 3:
									v = parseStatus(reader2);
									break;
								case 4:
									v = parseTimetables(reader2);
									break;
								case 5:
									v = parseTrips(reader2);
									break;
								case 6:
									v = parseInfo(reader2);
									break;
								default:
									continue;
							}
							result=v;
						}
					}
				}
					
			}
			catch (IOException x)
			{
				System.err.println ("XML Parsing Error: "+x);
				x.printStackTrace();
				result = null;
			}
			finally
			{
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (IOException x) {	}
			}
		 
		return result;
		
	}
	
	/**
	 * Relies on fixed row offsets from readAttributes. The LOCATOR or LOCATABLE name sits 3 rows
	 * after its ATTRIBUTE row, and a LOCATABLE's id sits 2 rows further. A missing row throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Vector parseAttributes(XmlReader reader) throws IOException
	{
		Vector v = null;
		String[][] info;
		String atag = null;
		String atag_name = null;
		String atag_attribute = null;
		int i=0;
		Vector resultado = new Vector(10,1);
		
		LocatorAttribute lAttr= null;
		
		v = readAttributes(reader, "ATTRIBUTE");
		info = null;
		
		int sz = v.size();

		while(i< sz)
		{
			info = (String[][])v.elementAt(i);
			atag = info[0][0];
			atag_name = info[0][2];
			atag_attribute = info[0][3];
						
			// info[0][0] --> ATTRIBUTE
            // info[0][1] Valor de NAME
			// name="str_name" value="xxxx"
			// info[0][2] str_name y info[0][3] el valor xxxx
			if(atag_attribute.equals("VOICEID"))
			{
				 // Skips both the VOICEID row and the row after it.
				 i++; i++; //me salto dos registros
				continue;
			}
			if (atag.equals("ERROR") && atag_name.equals("code"))
			{
				resultado.addElement("ERROR");
				resultado.addElement(info[0][3]);
				resultado.addElement(info[0][1]); //el mensaje que viene en <ERROR>
				return resultado;
			}
			else
			{
				if (atag.equals("ATTRIBUTE"))
				{
					if (lAttr==null)
						lAttr = new LocatorAttribute();
					
					//avanzo a LOCATOR o LOCATABLE
					i = i+3;
					info = (String[][])v.elementAt(i); //------>3
					
					lAttr.number = info[0][3]; //meto el nombre del LOCATOR o LOCATABLE en number
					
					if (atag_name.equals("name") && atag_attribute.equals("LOCATOR") )
					{
						lAttr.kind="LOCATOR";
						resultado.addElement(lAttr);
						lAttr=null;
					}
					if (atag_name.equals("name") && atag_attribute.equals("LOCATABLE") )
					{
						lAttr.kind="LOCATABLE";
						i = i+2;
						info = (String[][])v.elementAt(i);  //------>5
						lAttr.alias = info[0][3]; //el id del LOCATABLE se mete en 'alias'
						resultado.addElement(lAttr);
						lAttr=null;
					}

				}
			}
			i++;
		}//fin while
		return resultado;
	}
	
	
	private Vector parseMapPoints(XmlReader reader) throws IOException
	{
		Vector v = null;
		String[][] info;
		String atag = null;
		String atag_name = null;
		int i;
		Vector resultado = new Vector(10,1);
		

		MapPoint mi_parada = null;
		
		v = readAttributes(reader, "ATTRIBUTE");

		info = null;
		i=0;
		int sz = v.size();
		mi_parada= new MapPoint();
		
		while(i< sz)
		{
			info = (String[][])v.elementAt(i);
			atag = info[0][0];
			atag_name = info[0][2];
			if (atag.equals("ERROR") && atag_name.equals("code"))
			{
				resultado.addElement("ERROR");
				resultado.addElement(info[0][3]);
				resultado.addElement(info[0][1]); //el mensaje que viene en <ERROR>
				return resultado;
			}
			//info[0][2] str_name y info[0][3] el valor
			System.out.println("* Element "+
					((String[][])v.elementAt(i))[0][0]+ " : " + info[0][1]);

			if ( ((String[][])v.elementAt(i))[0][0].equals("X"))
				mi_parada.x = info[0][1];

			if ( ((String[][])v.elementAt(i))[0][0].equals("Y"))
				mi_parada.y = info[0][1];

			if ( ((String[][])v.elementAt(i))[0][0].equals("LITERAL"))
				mi_parada.literal = info[0][1];
			if ( ((String[][])v.elementAt(i))[0][0].equals("MAPA"))
				mi_parada.mapUrl = info[0][1];
			
			if ( ((String[][])v.elementAt(i))[0][0].equals("CALLES"))
				mi_parada.streets = info[0][1];
						
			// A point is emitted as soon as X, Y, LITERAL and MAPA are all non-empty. A CALLES row
			// must therefore come before the last of these to land on the same point. MapPoint
			// fields must start non-null for these length checks.
			if (mi_parada==null || (mi_parada.x.length()==0 || mi_parada.y.length()==0 || mi_parada.literal.length()==0 || mi_parada.mapUrl.length()==0))
				i++;

			else
			{
				resultado.addElement(mi_parada);		
				mi_parada=new MapPoint();
				i++;	
			}
		}
		return resultado;
	}
	
	private Vector parseServices(XmlReader reader) throws IOException
	{
		Vector v = null;
		String[][] info;
		String atag = null;
		String atag_name = null;
		String atag_attribute= null;
		String atag_val = null;
		
		int i;
		Vector resultado = new Vector(10,1);
		ServiceInfo service = null;

		
		v = readAttributes(reader, "ATTRIBUTE");

	
		info = null;
		i=0;
		int ic = v.size();
		service = new ServiceInfo();
		
		
		while(i< ic)
		{
			info = (String[][])v.elementAt(i);
			atag = info[0][0];
			atag_val = info[0][1];
			atag_name = info[0][2];
			atag_attribute= info[0][3];

			if (atag.equals("ERROR") && atag_name.equals("code"))
			{
				resultado.addElement("ERROR");
				resultado.addElement(info[0][3]);
				resultado.addElement(info[0][1]); //el mensaje que viene en <ERROR>
				return resultado;
			}
										
			// Only PROPERTY rows whose first attribute is named NAME are used. The attribute value
			// picks the field, and the element text fills it.
			if (atag.equals("PROPERTY") && atag_name.equals("name".toUpperCase()) )
			{
					if (atag_attribute.equals("SERVICE") ) {
						service.service = atag_val;
					}
					if (atag_attribute.equals("name".toUpperCase())) {
						service.name = atag_val;
					}
					if (atag_attribute.equals("TEL")) {
						service.tel = atag_val;
					}
					if(atag_attribute.equals("ADDRESS")) {
						service.address = atag_val;
					}
					if(atag_attribute.equals("COD_PROV")) {
						service.provinceCode= atag_val;
					}
					if(atag_attribute.equals("LINK")) {
						service.link = atag_val;
					}
				}


			
			// The service is emitted and replaced as soon as fieldCount() is non-zero after a row.
			if (service==null || service.fieldCount()==0 )
				i++;
			else
			{
				resultado.addElement(service);		
				service=new ServiceInfo();
				i++;	
			}
		}
		return resultado;
	}
	
	/**
	 * A LOCATORTIME row starts a new batch, named by the value 3 rows on. A TIMETABLE row starts
	 * an entry. DAYINI, DAYFIN, TIMEINI and TIMEEND take their value from the next row and must
	 * follow a TIMETABLE row.
	 */
	private Vector parseTimetables(XmlReader reader) throws IOException
	{
		Vector v = null;
		String[][] info;
		String atag = null;
		String atag_name = null;
		String atag_attribute= null;
		int i;
		Vector resultado = new Vector(10,1);
		
	
		LocationBatch lBatch = null;
		LocationEntry timeTable = null;
		
		v = readAttributes(reader, "ATTRIBUTE");

		info = null;
		i=0;
		int ic = 0;
		int sz = v.size();
	
		while(i< sz)
		{
			info = (String[][])v.elementAt(i);
			atag = info[0][0];
			atag_name = info[0][2];
			atag_attribute= info[0][3];
			if ( atag.equals("ATTRIBUTE") && atag_attribute.equals("TIMETABLE"))
			{
				timeTable = new LocationEntry();
			}
							
			if(atag_attribute.equals("VOICEID") && (atag_attribute!=null))
			{
				i++;
				continue;
			}
			
			if (atag.equals("ERROR") && atag_name.equals("code"))
			{
				resultado.addElement("ERROR");
				resultado.addElement(info[0][3]);
				resultado.addElement(info[0][1]); //el mensaje que viene en <ERROR>
					return resultado;
			}
			
			// A batch is added only when the next LOCATORTIME arrives after the batch has entries,
			// or on the last row. The || binds looser than the &&s.
			if ( ( atag.equals("ATTRIBUTE")) && atag_attribute.equals("LOCATORTIME") && (ic>0) 
					|| i==sz-1 )
			{
				resultado.addElement(lBatch);
				ic=0;
			}
				
			if ( ( atag.equals("ATTRIBUTE")) && atag_attribute.equals("LOCATORTIME")) //llega el estado de un LOCATOR
			{
				lBatch = new LocationBatch();
				i = i+3;
				//el que me interesa el nombre
				info = (String[][])v.elementAt(i); //------>3
				lBatch.label = info[0][3]; //cargo el nombre del LOCATOR
				ic=0;
			}
			//Llegó ya el TIMETABLE? pues vamos a por ello en las siguientes pasadas del while.
			
			if (info[0][3].equals("DAYINI"))
			{
				timeTable.dayStart = ((String[][])v.elementAt(i+1))[0][3];
			}
			if (info[0][3].equals("DAYFIN"))
			{	
				timeTable.dayEnd = ((String[][])v.elementAt(i+1))[0][3];
			}
			if (info[0][3].equals("TIMEINI"))
			{
				timeTable.timeStart = ((String[][])v.elementAt(i+1))[0][3];
			}
			if (info[0][3].equals("TIMEEND"))
			{
				timeTable.timeEnd = ((String[][])v.elementAt(i+1))[0][3];
			}
					
			if (timeTable==null || timeTable.fieldCount()==0 )
							
				i++;
			else
			{
				// entries is indexed by ic, so a batch holds at most as many entries as that
				// array's length.
				lBatch.entries[ic] = timeTable;
				lBatch.count++;
				ic++;
				timeTable=null;
				i++;	
			}
		}		
		return resultado;
	}
	
	private Vector parseTrips(XmlReader reader) throws IOException
	{
		Vector v = null;
		String[][] info;
		String atag = null;
		String atag_name = null;
		String atag_attribute= null;
		int i;
		Vector resultado = new Vector(10,1);
		

		TripData tData = null;
		
		
		v = readAttributes(reader, "ATTRIBUTE");

		
		info = null;
		i=0;
		int ic = v.size();
		
		while(i< ic)
		{
			info = (String[][])v.elementAt(i);
			atag = info[0][0];
			atag_name = info[0][2];
			atag_attribute= info[0][3];
			// name="str_name" value="xxxx"
			// info[0][2] str_name y info[0][3] el valor xxxx
			
			if (atag.equals("ERROR") && atag_name.equals("code"))
			{
				resultado.addElement("ERROR");
				resultado.addElement(info[0][3]);
				resultado.addElement(info[0][1]); //el mensaje que viene en <ERROR>
				return resultado;
			}
			
			// A TRIPDATA row must precede its field rows. Each field's value is taken from the row
			// right after that field's own row.
			if (atag.equals("ATTRIBUTE") && atag_attribute.equals("TRIPDATA"))
			{
				tData = new TripData();
			}
			
			if(atag.equals("ATTRIBUTE") && atag_attribute.equals("MONITOR"))
			{
				tData.name =((String[][])v.elementAt(i+1))[0][3];
			}
			
			if(atag.equals("ATTRIBUTE") && atag_attribute.equals("MESSAGE"))
			{
				tData.message =((String[][])v.elementAt(i+1))[0][3];
			}	
			
			
			if(atag.equals("ATTRIBUTE") && atag_attribute.equals("X"))
			{
				tData.x =((String[][])v.elementAt(i+1))[0][3];
			}
			
			if(atag.equals("ATTRIBUTE") && atag_attribute.equals("Y"))
			{
				tData.y =((String[][])v.elementAt(i+1))[0][3];
			}
			if(atag.equals("ATTRIBUTE") && atag_attribute.equals("UNCERTAINTY"))
			{
				tData.uncertainty =((String[][])v.elementAt(i+1))[0][3];
			}
			if(atag.equals("ATTRIBUTE") && atag_attribute.equals("FINDDATE"))
			{
				tData.findDate =((String[][])v.elementAt(i+1))[0][3];
				
			}
			

		
			// The trip is emitted and cleared once fieldCount() is non-zero after a row.
			if (tData==null || tData.fieldCount()==0 )
				i++;
			else
			{
				resultado.addElement(tData);		
				tData=null;
				i++;	
			}
		}		
		return resultado;
	}
	
	/**
	 * Does not stop at an error. Every row adds an optional "ERROR" or "OK" marker, then its first
	 * attribute value, then its text. For example, an OK row without attributes gives "OK", "",
	 * text.
	 */
	private Vector parseStatus(XmlReader reader) throws IOException
	{
		Vector v = null;
		String[][] info;
		String atag = null;
		String atag_name = null;
		int i;
		Vector resultado = new Vector(10,1);
		
		v = readAttributes(reader, "ATTRIBUTE");
		info = null;
		i=0;
		int ic = v.size();
		
		while(i<ic)
		{
			info = (String[][])v.elementAt(i);
			atag = info[0][0];
			atag_name = info[0][2];
			
			if (atag.equals("ERROR") && atag_name.equals("code"))
				resultado.addElement("ERROR");
			
			if (atag.equals("OK"))
					resultado.addElement("OK");
				
			resultado.addElement( info[0][3]); //meto el atributo 'name'
			resultado.addElement( info[0][1]); //el mensaje que viene en <ERROR>
			i++;
		}
		return resultado;
	}
	
	/**
	 * Same layout as parseStatus, with "INFO" as the marker in place of "OK".
	 */
	private Vector parseInfo(XmlReader reader) throws IOException
	{
		Vector v = null;
		String[][] info;
		String atag = null;
		String atag_name = null;
		int i;
		Vector resultado = new Vector(10,1);
		
		v = readAttributes(reader, "ATTRIBUTE");
		info = null;
		i=0;
		int ic = v.size();
		
		while(i<ic)
		{
			info = (String[][])v.elementAt(i);
			atag = info[0][0];
			atag_name = info[0][2];
			
			if (atag.equals("ERROR") && atag_name.equals("code"))
				resultado.addElement("ERROR");
			
			if (atag.equals("INFO"))
					resultado.addElement("INFO");
					
			resultado.addElement( info[0][3]); //meto el atributo 'name'
			resultado.addElement( info[0][1]); //el mensaje que viene en <ERROR>
			i++;
		}
		return resultado;
	}
	
	/**
	 * Flattens each start tag into a String[1][4] row: tag name, text of the following token, and
	 * the first attribute's name and value. All fields default to "". A tag with no text, no
	 * attributes and a name other than OK yields no row.
	 */
	private static Vector readAttributes(XmlReader reader, String elementName) throws IOException
	{
		Token tok = null;
		Token startTok = null;
		int i = 0, type;
		String name;
		String[][] info = null;
		Vector resultado = new Vector(10,1);
		Vector atributesAttlist= new Vector(10,1);
	
		// tipos: 8 fin del documento, 16 etiqueta de cierre, 64 etiqueta de apertura, 128 texto
		while ((tok = reader.peekToken()).type != 8)
		{
			info = new String[1][4];
			for (i = 0; i < 4; i++)
				info[0][i] = "";

			name = tok.getName();
			type = tok.type;
			// Closing tags named elementName are consumed here. Any other token is consumed on the
			// next line.
			if (type == 16 && name.equals(elementName))
			{
				reader.nextToken();  
				continue;
			}
			startTok = reader.nextToken();
			if (type == 64)
			{
				// The token after a start tag is always consumed as its content. A child start tag
				// right after its parent therefore never gets its own row.
				tok = reader.nextToken(); //contenido del elemento
				
				try
				{
					atributesAttlist = startTok.getAttributes();
					if (atributesAttlist == null)
					{
						atributesAttlist = new Vector(10,1);
					}
				}
				catch (Exception e_ttt) 	{   }
				
				
				if (tok.type == 128 || !atributesAttlist.isEmpty() || name.equals("OK") )
				{
					info[0][0] = name;
					info[0][1] = tok.text;

					if (!atributesAttlist.isEmpty() )
					{
						info[0][2] = ((Attribute)atributesAttlist.firstElement()).name;
						info[0][3] = ((Attribute)atributesAttlist.firstElement()).value;
					}
	
					resultado.addElement(info);
					
					atributesAttlist.removeAllElements();
				}
			}
		}
		return resultado;
	}
}
