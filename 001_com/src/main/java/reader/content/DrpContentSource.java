package reader.content;

import com.bn.nook.cloud.iface.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import drp.DrpArchive;
import drp.ReadingDirection;

public class DrpContentSource implements ContentSource {

	private DrpArchive archive;
	
	public DrpContentSource(DrpArchive drp) {
		archive = drp;
	}
	
	@Override
	public ReadingDirection getReadingDirection() {
		// If reading throws, the direction is resolved from the empty string.
		String scroll = "";
		try {
			scroll = archive.getReadingDirection();
		} catch (IOException e) {
			Log.e("EpubDrpResources", " [DRP]        [ioexception when getting reading direction] " + e.getMessage());
		}
		return ReadingDirection.fromString(scroll);
	}

	@Override
	public List<String> getEntryNames() {
		// DRP books expose no entry list, so ContentReader.getEntryNames returns null for them.
		return null;
	}

	@Override
	public byte[] getBytes(String entryName, byte[] encryptionKey)
			throws IOException {
		// The key is not used here; entries come straight from the archive stream.
		return readEntry(entryName);
	}

	@Override
	public void close() {
		if(archive != null) {
			try {
				archive.close();
				// The archive reference is dropped only when closing succeeds.
				archive = null;
			} catch (IOException e) {
				Log.e("EpubDrpResources", " [DRP]        " + e.getLocalizedMessage());
			}
		}
	}
	
	public byte[] readEntry(String entryName) throws IOException {
		InputStream in = archive.getEntryStream(entryName);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytesIn = new byte[1024];
		int c;
		while ((c = in.read(bytesIn, 0, bytesIn.length)) != -1) {
			out.write(bytesIn, 0, c);
		}

		out.flush();
		in.close();
		return out.toByteArray();
	}
	
	public InputStream get(String href, byte[] encryptionKey) {
		byte[] fileBytes = null;
		try {
			fileBytes = readEntry(href);
		} catch (Exception ex) {
			Log.e("EpubDrpResources", "get Error: "
					+ ex.getMessage());
			return null;
		}
		if (fileBytes == null)
			return null;

		// Skip a UTF-8 byte order mark
		if (fileBytes.length > 3
				&& (fileBytes[0] & 0xFF) == 0xEF
				&& (fileBytes[1] & 0xFF) == 0xBB
				&& (fileBytes[2] & 0xFF) == 0xBF) {
			return new ByteArrayInputStream(fileBytes, 3,
					fileBytes.length - 3);
		} else
			return new ByteArrayInputStream(fileBytes);
	}

	@Override
	public boolean open(String url) throws IOException {
		// An archive given to the constructor is kept and the url is ignored. This method always
		// returns true.
		if(archive == null)
			archive = new DrpArchive(url);
		return true;
	}
}
