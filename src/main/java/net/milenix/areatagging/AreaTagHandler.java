package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.XMPSchemaRegistry;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.datadosen.milenix.AlbumObject;
import se.datadosen.milenix.Msg;
import se.datadosen.milenix.XmpManager;

/**
 * Reads and writes region tags in XMP, in MWG form or in Microsoft form. The source flags are
 * static, so they are shared by all instances and reflect the most recent getAreaTags call.
 */
public class AreaTagHandler {
    //indicates if the read tags came from MWG tagged areas
    private static boolean isSourceMWG = false;
    //indicates if the read tags came from MS tagged areas
    private static boolean isSourceMS = false;
    
    
    public static final String MWG_RS_NS = "http://www.metadataworkinggroup.com/schemas/regions/";
    public static final String STDIM_NS = "http://ns.adobe.com/xap/1.0/sType/Dimensions#";
    public static final String STAREA_NS = "http://ns.adobe.com/xmp/sType/Area#";
    public static final String MS_PHOTO_NS = "http://ns.microsoft.com/photo/1.2/";
    
    static {
        // Registers the prefixes used in the MWG and Microsoft path expressions below. A failure is
        // only logged, so the class still loads.
        XMPSchemaRegistry schemaReg = XMPMetaFactory.getSchemaRegistry();
        try {
            schemaReg.registerNamespace(MWG_RS_NS, "mwg-rs");
            schemaReg.registerNamespace(STDIM_NS,"stDim");
            schemaReg.registerNamespace(STAREA_NS,"stArea");
            schemaReg.registerNamespace(MS_PHOTO_NS, "MP");
            schemaReg.registerNamespace("http://ns.microsoft.com/photo/1.2/t/RegionInfo#", "MPRI");
            schemaReg.registerNamespace("http://ns.microsoft.com/photo/1.2/t/Region#", "MPReg");
        } catch (XMPException ex) {
            Logger.getLogger(AreaTagHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
	
	
	/**
	 * Returns rotated clones and leaves the input tags unchanged. A clone failure is rethrown
	 * unchecked.
	 */
	private static List<AreaTag> transform(List<AreaTag> list, int angle) {
		List<AreaTag> transformed = new ArrayList<AreaTag>();
		for (AreaTag at : list) {
			try {
				AreaTag transf = (AreaTag) at.clone();
				transf.transform(angle);
				transformed.add(transf);
			} catch (CloneNotSupportedException ex) {
				throw new RuntimeException(ex);
			}
		}
		return transformed;
	}
	
    /**
     * Returns all area tags including those converted from Microsoft Area tags.
     */
    public List<AreaTag> getAreaTags(AlbumObject ao, Dimension dim) throws IOException {
        XMPMeta meta = ao.getXmpManager().getXMPMeta();
        List<AreaTag> initialResults = new ArrayList<AreaTag>();    //tags as read from the xmp
		List<AreaTag> finalResults = new ArrayList<AreaTag>();    //tags without duplicates
        // Reset on every call; at most one flag ends up true, and MWG tags take precedence over MS
        // tags.
        isSourceMWG = false;
        isSourceMS = false;
        //get MWG Area Tags 
        List<AreaTag> mwgTags = getMWGAreaTags(ao, meta);
        
        //get MS Area Tags, if no MWG Area Tags were found
        if (!mwgTags.isEmpty()) {
            initialResults.addAll(mwgTags);
            isSourceMWG = true;
        } else {
            List<AreaTag> msTags = getMSAreaTags(meta, dim);
            if (!msTags.isEmpty()) {
				initialResults.addAll(msTags);
                isSourceMS = true;
            }                
        }
		
		// Removes duplicates by equals, keeping the first occurrence and the original order.
		for (AreaTag res1 : initialResults) {
			boolean isDuplicate = false;
			for (AreaTag res2 : finalResults) {
				if (res1.equals(res2)) {
					isDuplicate = true;
					break;
				}
			}
			if (!isDuplicate) {
				finalResults.add(res1);
			}
		}
		
		
		//check if xmp was saved in the old format (without applying orientation)
		boolean oldMileNixFormat = false;
		try {
			// If the stored AppliedToDimensions disagree in landscape/portrait with the raw image
			// size, the tags are taken as already matching the displayed orientation and are not
			// rotated again. Example: stored 3000x2000 against raw 2000x3000 gives this format. If
			// either stored value is absent, or both sides compare the same way (e.g. square
			// images), no old format is detected.
			Double iw = meta.getPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:w");
			Double ih = meta.getPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:h");
			
			Dimension rawDim = ao.getImageInfo().getSize();
			if (iw != null && ih != null
								&& (iw > ih) != (rawDim.width > rawDim.height)) {
				//if image width/height relationship is now the other way round, mileNix must have done a physical rotate when saving
				oldMileNixFormat = true;
				System.out.println("Old mileNix format detected");
			}
			
		} catch (XMPException ex) {
			//applied dimensions do not exist
		}
		
		if (oldMileNixFormat) {
			return finalResults;
		} else {
			// Rotates stored tags into the displayed orientation; the save methods apply the
			// opposite angle.
			return transform(finalResults, ao.getOrientation().getAngle());
		}
    }

    /**
     * Reflects the last getAreaTags call on any instance.
     */
    public boolean isSourceMWG() {
        return isSourceMWG;
    }
    
    public boolean isSourceMS() {
        return isSourceMS;
    }    

    /**
     * Returns an empty list when there is no RegionList or when reading it fails.
     */
    private List<AreaTag> getMWGAreaTags(AlbumObject ao, XMPMeta meta) throws IOException {
        List<AreaTag> result = new ArrayList<AreaTag>();
        
        boolean appleCheck = false;
        
        int tagCount = 0;
        try {
            tagCount = meta.countArrayItems(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList");
            if (tagCount == 0) {
                return result;
            } else {                    
                
                Double x = null;
                Double y = null;
                Double d = null;
                Double w = null;
                Double h = null;
                String name = null;
                String description = null;
                String type = null;                

                // XMP array indices are 1-based.
                for (int i = 1; i <= tagCount; i++) {
                    //check if old Apple format
                    try {
                        Integer angleInfoRoll = meta.getPropertyInteger(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Extensions/apple-fi:AngleInfoRoll");
                        if (angleInfoRoll != null) {
                            // Once set, appleCheck stays true, so every later region in this list
                            // also goes through the Apple conversion.
                            appleCheck = true;
                        }
                    }
                    catch (XMPException ex) {
                        //do nothing probably apple tag does not exist
                    }

                    if (appleCheck) {
                        // The conversion returns null for regions it cannot convert; those are
                        // left out.
                        AreaTag converted = convertAppleAreaTagToMWG(meta, AreaTagHandler.MWG_RS_NS, i);
                        if (converted != null) {
                            result.add(converted);
                        }
                    } else {
                        try {
                            x = meta.getPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:x");
                        } catch (XMPException ex) { }

                        try {
                            y = meta.getPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:y");
                        } catch (XMPException ex) { }

                        try {
                            d = meta.getPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:d");
                        } catch (XMPException ex) { }

                        try {
                            w = meta.getPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:w");
                        } catch (XMPException ex) { }

                        try {
                            h = meta.getPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:h");
                        } catch (XMPException ex) { }

                        try {
                            name = meta.getPropertyString(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Name");
                        } catch (XMPException ex) { }

                        try {
                            description = meta.getPropertyString(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Description");
                        } catch (XMPException ex) { }

                        try {
                            type = meta.getPropertyString(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Type");
                        } catch (XMPException ex) { }

                        // A region needs x and y. Only d gives a circle, only w and h give a
                        // rectangle, and none of them gives a point; other combinations are
                        // dropped.
                        if (x != null && y != null) {
                            if (d == null && w == null && h == null) {
                                result.add(new AreaTagPoint(name, description, type, x.floatValue(), y.floatValue()));   //point
                            }
                            else if (d != null && w == null && h == null) {
                                result.add(new AreaTagCircle(name, description, type, x.floatValue(), y.floatValue(), d.floatValue()));   //circle
                            }
                            else if (d == null && w != null && h != null) {
                                result.add(new AreaTagRectangle(name, description, type, x.floatValue(), y.floatValue(), w.floatValue(), h.floatValue()));   //rectangle
                            }
                        }
                    }
                }
            }
            
        } catch (XMPException ex) {
        }
        return result;
    }
    
    /**
     * Returns null if the dimensions or roll angle cannot be read, for point regions, and for
     * regions without x and y.
     */
    private AreaTag convertAppleAreaTagToMWG(XMPMeta meta, String ns, int i) throws IOException {
        //retrieve apple specific data
        Double iw;
        Double ih;
        Double angle;
        
        //retrieve area values
        Double x = null;
        Double y = null;
        Double w = null;
        Double h = null;
        
        
        try {
            iw = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:w");
            ih = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:h");
            angle = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList["+i+"]/mwg-rs:Extensions/apple-fi:AngleInfoRoll");        
            // A missing property reads as null rather than throwing.
            if (iw == null || ih == null || angle == null) {
                return null;
            }
        } catch (XMPException ex) {
            //do nothing probably apple tag does not exist
            return null;
        }

        try {
            x = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList["+i+"]/mwg-rs:Area/stArea:x");
        } catch (XMPException ex) { }

        try {
            y = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList["+i+"]/mwg-rs:Area/stArea:y");
        } catch (XMPException ex) { }
 
        try {
            w = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList["+i+"]/mwg-rs:Area/stArea:w");
        } catch (XMPException ex) { }
        
        try {
            h = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList["+i+"]/mwg-rs:Area/stArea:h");
        } catch (XMPException ex) { }
        
        if (x != null && y != null) {
            if (w != null && h != null) {
                //transform apple coordinate to mwg coordinates with rotated image and no rotation angle
                Double xOrigin = iw/2;
                Double yOrigin = ih/2;
                Double xOld = x*iw;
                Double yOld = y*ih;
                Double angleRad = (angle/180)*Math.PI;
                Double xNew = (xOld-xOrigin)*Math.cos(angleRad)+(yOld-yOrigin)*Math.sin(angleRad)+xOrigin;
                Double yNew = (yOld-yOrigin)*Math.cos(angleRad)-(xOld-xOrigin)*Math.sin(angleRad)+yOrigin;

                //apply original image width/height
                xNew = (1.0/iw) * xNew;
                yNew = (1.0/ih) * yNew;
                
                //swap width/height if rotated by 90 or 270 degrees
                Double wNew;
                Double hNew;
                // Exact comparison; any other roll angle keeps w and h as stored.
                if (angle == 90 || angle == 270) {
                    wNew = h;
                    hNew = w;
                } else {
                    wNew = w;
                    hNew = h;
                }

                return new AreaTagRectangle(null, null, null, xNew.floatValue(), yNew.floatValue(), wNew.floatValue(), hNew.floatValue());
            } else {
                return null; //apple point tags are not supported
            }
        } else {
            return null;    //apple region tag is not a valid region tag
        }
    }
    
    /**
     * Retrieves Microsoft Area Tags. Dimensions are required because they are 
     * not saved in the xmp.
     * @param dim Dimensions are required for coordinate conversion.
     */
    private List<AreaTag> getMSAreaTags(XMPMeta meta, Dimension dim) {
        // Returns an empty list when there are no regions or when reading the region array fails.
        List<AreaTag> result = new ArrayList<AreaTag>();
                
        int tagCount = 0;
        try {
            tagCount = meta.countArrayItems(AreaTagHandler.MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions");
            String name = Msg.getString(this, "ui.newTag");
            String description = null;
            // Every converted MS region is typed as a face.
            String type = "Face";
            String rect = null;
            
            for (int i = 1; i <= tagCount; i++) {
                try {
                    rect = meta.getPropertyString(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions["+i+"]/MPReg:Rectangle");
                    
                    //replace comma for decimal separator with point if rect is not US standard
                    //a rect with comma as decimal separator separates x, y, w and h by ", " and contains no point
                    if (rect != null && rect.contains(", ") && !rect.contains("."))
                    {
                        // Converts decimal commas via a placeholder so the separators survive.
                        // Example: "0,1, 0,2, 0,3, 0,4" becomes "0.1,0.2,0.3,0.4".
                        rect = rect.replaceAll(", ", "@");
                        rect = rect.replaceAll(",", ".");
                        rect = rect.replaceAll("@", ",");
                    }
                    
                } catch (XMPException ex) { }

                try {
                    name = meta.getPropertyString(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions["+i+"]/MPReg:PersonDisplayName");
                } catch (XMPException ex) { }

                try {
                    description = meta.getPropertyString(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions["+i+"]/MPReg:PersonEmailDigest");
                } catch (XMPException ex) { }

                //transform MS to MWG tags
                if (rect != null) {
                    String[] rectCoords = rect.replace(" ", "").split(",");   //remove spaces
                    
                    if(rectCoords.length >= 4) {
                        // Only the first four parts are used; a non-numeric part throws
                        // NumberFormatException out of this method.
                        Double x = Double.parseDouble(rectCoords[0]);
                        Double y = Double.parseDouble(rectCoords[1]);
                        Double w = Double.parseDouble(rectCoords[2]);
                        Double h = Double.parseDouble(rectCoords[3]);

                        //transform from MS to MWG coordinates
                        //MWG coordinate process: get top left corner, then w and h and finally coordinate of midpoint of area rect
                        //MS coordinate process: get top left corner coordinate, then w and h
                        //x from MS is top left corner's x
                        x = (1.0/dim.width) * (dim.width * x + dim.width * w / 2);
                        //y from MS is top left corner's y
                        y = (1.0/dim.height) * (dim.height * y + dim.height * h / 2);
                        result.add(new AreaTagRectangle(name, description, type, x.floatValue(), y.floatValue(), w.floatValue(), h.floatValue()));
                    }
                }

            }
            
        } catch (XMPException ex) {
        }
        return result;
    }    


	
	void saveMWGAreaTags(AlbumObject ao, Dimension dim, List<AreaTag> tags) throws XMPException, IOException {
		XmpManager manager = ao.getXmpManager();
		XMPMeta meta = manager.getXMPMeta();
		// Undoes the display rotation applied when reading, so tags are stored in raw image
		// orientation. transform works on clones, so the caller's list is not changed.
		tags = transform(tags, -ao.getOrientation().getAngle());

          //remove all tags
        if (tags.isEmpty()) {
            // Removes the whole Regions struct, including AppliedToDimensions.
            meta.deleteProperty(MWG_RS_NS, "mwg-rs:Regions");
            
        //add or update tags
        } else {
            //first remove all existing tags before adding
            int items = meta.countArrayItems(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList");
            // Deletes from the last index down because XMP array indices are 1-based and shift
            // after each deletion.
            for (int i = items; i > 0; i--) {
                meta.deleteArrayItem(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList", i);
            }
            
            // These values are what getAreaTags later compares with the raw image size for the old
            // format check.
            String widthS = dim.width + "";
            String heightS = dim.height + "";
            
            //save region dimensions
            meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:unit", "pixel");
            meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:w", widthS);
            meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:h", heightS);
            
            // Item numbers start at 1 to match XMP array indexing.
            Integer item = 1;
            for (AreaTag tag : tags) {
                tag.storeMWGAreaTags(meta, item);
                item++;
            }
        }
		
		manager.save();
	}
	
	
	
    void saveMSAreaTags(AlbumObject ao, Dimension dim, List<AreaTag> tags) throws XMPException, IOException {
		XmpManager manager = ao.getXmpManager();
		XMPMeta meta = manager.getXMPMeta();
		tags = transform(tags, -ao.getOrientation().getAngle());
        
          //remove all tags
        if (tags.isEmpty()) {
            // Removes the whole RegionInfo struct. The MS format stores no dimensions, so dim is
            // passed to each tag instead.
            meta.deleteProperty(MS_PHOTO_NS, "MP:RegionInfo");
            
        //add or update tags
        } else {
            //first remove all existing tags before adding
            int items = meta.countArrayItems(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions");
            for (int i = items; i > 0; i--) {
                meta.deleteArrayItem(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions", i);
            }
            
            Integer item = 1;
            for (AreaTag tag : tags) {
                tag.storeMSAreaTags(meta, item, dim);
                item++;
            }
            
        }
		
		manager.save();
    }
}
