/*
 * Parses and edits a map file made of a 4-byte header followed by entries. Each entry is one id
 * byte, a name and a 0 terminator. The constructor builds id-to-name and name-to-id maps and
 * records the last and next ids. updateData then appends or removes an entry, keeping mapData,
 * size and both maps in step so that the returned array can be written back.
 */
package kz.fentabex.iola.pcsc.parsers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Парсер для получения данных из файла-карты карты-токена
 */
public class MapFileParser {

    private static final byte[] MAPFILE_HEADER =
            new byte[]{0x01, 0x00, 0x00, 0x10};

    private HashMap<Byte, String> mapFile = null;

    private HashMap<String, Byte> revMapFile = null;

    private byte lastId = 0;

    private byte newId = 0;

    private short size = 0;

    private byte[] mapData = null;

    /**
     * Scanning starts after the header, and each 0 byte closes the entry that began at offset. For
     * example, header + 01 41 42 00 gives id 1 mapped to "AB", lastId 1 and newId 2. Names are
     * decoded with the default charset. A null map is treated as header only, giving empty maps,
     * lastId 0 and newId 1.
     */
    public MapFileParser(byte[] map) {
        int offset = 4;
        this.mapFile = new HashMap<>();
        this.revMapFile = new HashMap<>();
        if (map==null)
            map = MAPFILE_HEADER;
        this.mapData = map;
        this.size = (short)map.length;
        for (int i=4; i<map.length; i++) {
            if (map[i]==0) {
                this.mapFile.put(map[offset],
                        new String(map, offset+1, i-offset-1));
                this.revMapFile.put(
                        new String(map, offset+1, i-offset-1),
                        map[offset]);
                // lastId is the id of the final entry in byte order, not the largest id seen. A
                // repeated id overwrites the earlier name in mapFile.
                this.lastId = map[offset];
                offset = i+1;
            }
        }
        // Byte arithmetic wraps, so a lastId of 127 gives a newId of -128.
        this.newId = (byte)(this.lastId+1);
    }

    public byte getLastId() {
        return lastId;
    }
    
    public byte getNewId() {
        return newId;
    }
    
    public short getSize() {
        return size;
    }
    
    public byte[] getMapData() {
        return mapData;
    }
    
    public HashMap<Byte, String> getMapFile() {
        return mapFile;
    }
    
    public HashMap<String, Byte> getRevMapFile() {
        return revMapFile;
    }
    
    /**
     * Removing an alias that is not present leaves both maps unchanged but still rebuilds the
     * bytes from them. Removal does not change lastId or newId.
     */
    public byte[] updateData(String alias, boolean isRemoval) throws IOException {
        ByteArrayOutputStream newMap = new ByteArrayOutputStream();
        // Removal rebuilds the map from the header in HashMap order, so entry order on the card
        // may change; appending keeps existing bytes, adds newId, alias, 0 and records the entry
        // as the parser's last. Aliases are encoded with the platform default charset.
        if (isRemoval) {
            mapFile.remove(revMapFile.get(alias));
            revMapFile.remove(alias);
            newMap.write(MAPFILE_HEADER);
            for(Map.Entry<Byte, String> entry : mapFile.entrySet()) {
                newMap.write(entry.getKey());
                newMap.write(entry.getValue().getBytes());
                newMap.write(0);
            }
        } else {
            newMap.write(getMapData());
            newMap.write(getNewId());
            newMap.write(alias.getBytes());
            newMap.write(0);
            newMap.close();
            mapFile.put(newId, alias);
            revMapFile.put(alias, newId);
            lastId = newId;
            newId = (byte)(lastId+1);
        }
        mapData = newMap.toByteArray();
        size = (short)mapData.length;
        return getMapData();
    }
}
