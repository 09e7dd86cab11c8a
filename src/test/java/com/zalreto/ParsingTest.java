/*
 * Checks the app's parsers and small helpers without a running server: reply bytes into strings,
 * list XML into items, type codes, panorama descriptors and the binary panorama header, cube face
 * slots, texture release, a low-pass filter, temp files and bitmap downsampling. read feeds a byte
 * array through NetworkHelper's reply reader, and assertRefused writes damaged bytes to a temp
 * file and expects loadDescriptor to throw one exact exception class. Inputs are built inline or
 * read from the sample content under stubs/media-server.
 */
package com.zalreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalreto.controls.OnlineZalreto360Item;
import com.zalreto.gl.CubeElements;
import com.zalreto.gl.ITexture;
import com.zalreto.gl.SimpleBitmapFactory;
import com.zalreto.gl.TexturesManager;
import com.zalreto.panorama.loader.CouldNotParseXmlException;
import com.zalreto.panorama.loader.PanoramaDescriptor;
import com.zalreto.panorama.loader.PanoramaLoadHelper;
import com.zalreto.panorama.loader.PanoramaVariationDescriptor;
import com.zalreto.panorama.loader.UnexpectedFileUuidException;
import com.zalreto.utils.BitmapHelper;
import com.zalreto.utils.LowPassFilter2;
import com.zalreto.utils.SetterIterator;
import com.zalreto.utils.io.Interval;
import com.zalreto.utils.io.TempFilesContext;
import com.zalreto.utils.net.NetworkHelper;
import com.zalreto.utils.tasks.AsyncContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

	/**
	 * Wraps the bytes in a stream, just as an HTTP body would arrive.
	 */
	static String read(byte[] reply) throws Exception {
		return NetworkHelper.readDotNetStringFromHttp(new ByteArrayInputStream(reply));
	}

	@Test
	public void listReplyWithByteOrderMarkAndNestedUnknownElementsGivesEveryShownItem() throws Exception {
		// The reply holds what the parser has to step over: a Paging block, a stats subtree whose
		// own name must not replace the item's name, an empty author-full, a CDATA description, an
		// item nested in a Group, and line breaks between items.
		String xml = "<ArrayOfSharedElement><Paging><Page>1</Page></Paging>\r\n"
				+ "<SharedElement><id>42</id><stats><views>3</views><by><name>not the name</name></by></stats>"
				+ "<SharedElementTypeID>10</SharedElementTypeID><name>Lobby &amp; bar</name><author-full/><brand>ACME</brand>"
				+ "<description><![CDATA[<b>big</b>]]></description><pin>AB12CD</pin><ImgLink>http://h/t.png</ImgLink><liked>Yes</liked></SharedElement>\n"
				+ "<SharedElement><id>43</id><SharedElementTypeID>30</SharedElementTypeID><name>Project</name></SharedElement>"
				+ "<Group><SharedElement><id>0x2C</id><SharedElementTypeID>50</SharedElementTypeID><name>Pot</name><liked>yes</liked></SharedElement></Group>"
				+ "<SharedElement><id>45</id><SharedElementTypeID>20</SharedElementTypeID><name>Photo</name></SharedElement></ArrayOfSharedElement>";
		// Prefixes the UTF-8 byte order mark so the reader must strip it before the XML parser
		// sees the root.
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		byte[] withMark = new byte[body.length + 3];
		withMark[0] = (byte) 0xEF;
		withMark[1] = (byte) 0xBB;
		withMark[2] = (byte) 0xBF;
		System.arraycopy(body, 0, withMark, 3, body.length);

		OnlineZalreto360Item[] items = OnlineZalreto360Item.readFromXml(new AsyncContext(), read(withMark), RuntimeEnvironment.getApplication());
		// Four SharedElement tags give three items: the Project of type 30 is dropped, and the id
		// 0x2C is read as hex 44.
		assertEquals(3, items.length);
		assertEquals(42, items[0].getInfo().id);
		assertEquals(OnlineItemType.Panorama, items[0].getInfo().itemType);
		assertEquals("Lobby & bar", items[0].getInfo().name);
		// The empty author-full gives an empty author.
		assertEquals("", items[0].getInfo().author);
		assertEquals("<b>big</b>", items[0].getInfo().description);
		assertEquals("http://h/t.png", items[0].getImageLink());
		assertTrue(items[0].isLiked);
		assertEquals(44, items[1].getInfo().id);
		assertEquals(OnlineItemType.Object, items[1].getInfo().itemType);
		assertFalse("only the exact Yes marks a like", items[1].isLiked);
		assertEquals(OnlineItemType.Image, items[2].getInfo().itemType);
	}

	@Test
	public void replyWithoutByteOrderMarkKeepsItsFirstBytes() throws Exception {
		// U+00EF encodes as bytes C3 AF, so a reply whose text starts with that character must not
		// lose its first bytes, while a bare mark or an empty body both give an empty string.
		assertEquals("{}", read("{}".getBytes(StandardCharsets.UTF_8)));
		assertEquals("\u00ef", read("\u00ef".getBytes(StandardCharsets.UTF_8)));
		assertEquals("", read(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }));
		assertEquals("", read(new byte[0]));
	}

	@Test
	public void typeCodesMapToTheStoredOrder() {
		assertEquals(OnlineItemType.Panorama, OnlineItemType.fromCode(10));
		assertEquals(OnlineItemType.Image, OnlineItemType.fromCode(20));
		assertEquals(OnlineItemType.Project, OnlineItemType.fromCode(30));
		assertEquals(OnlineItemType.Object, OnlineItemType.fromCode(50));
		assertEquals(OnlineItemType.Unknown, OnlineItemType.fromCode(40));
		// The ordinal is checked too, so Object has to stay the fifth constant.
		assertEquals(4, OnlineItemType.Object.ordinal());
	}

	@Test
	public void descriptorLaysVariationsBackToBack() throws Exception {
		// Offset 100 is where the first variation's data starts; the nested Extra FileLengths and
		// the PanoramaVersion between variations must both be skipped.
		PanoramaDescriptor descriptor = PanoramaDescriptor.fromXml("<Panorama xmlns=\"urn:p\"><Name>Hall</Name>"
				+ "<Variation><HasNight>true</HasNight><Extra><FileLengths>9</FileLengths></Extra><FileLengths>10;20;30;40;50;60;70</FileLengths></Variation>"
				+ "<PanoramaVersion>1</PanoramaVersion>"
				+ "<Variation><HasNight>True</HasNight><FileLengths>1;1;1;1;1;1;1;1;2;2;2;2;2;2;3</FileLengths></Variation>"
				+ "<Variation><HasNight>False</HasNight><FileLengths>1;1;1;1;1;1;1;1</FileLengths></Variation></Panorama>", 100);
		assertEquals("Hall", descriptor.getName());
		PanoramaVariationDescriptor[] variations = descriptor.getVariations();
		assertEquals(3, variations.length);
		assertFalse("only the exact True means night", variations[0].hasNight());
		assertTrue(variations[1].hasNight());
		// Variation 0's seven lengths sum to 280, so variation 1 starts at 100 + 280 = 380.
		assertEquals(380, variations[1].getImageIntervals()[0].Start);
		File file = new File("unused");
		// Only the file name is given, and the test expects null or a non-null stream depending on
		// the strips each variation has.
		assertEquals(null, variations[0].openLowResDay(file));
		assertTrue(variations[1].openLowResNight(file) != null);
		assertEquals("a day-only variation has no night strip", null, variations[2].openLowResNight(file));
		Interval nightStrip = variations[1].getImageIntervals()[14];
		// Interval 14 starts after eight lengths of 1 and six of 2, so 380 + 8 + 12 = 400, and it
		// is 3 long.
		assertEquals(380 + 8 + 12, nightStrip.Start);
		assertEquals(3, nightStrip.Length);
		try {
			// A variation with no FileLengths must throw CouldNotParseXmlException.
			PanoramaDescriptor.fromXml("<Panorama><Variation><HasNight>False</HasNight></Variation></Panorama>", 0);
			fail("a variation needs its FileLengths");
		} catch (CouldNotParseXmlException expected) {
		}
	}

	@Test
	public void panoramaFileHeaderIsCheckedAndRead() throws Exception {
		PanoramaDescriptor sample = PanoramaLoadHelper.loadDescriptor("stubs/media-server/content/files/1002.pano");
		assertEquals("Garden", sample.getName());
		assertEquals(2, sample.getVariations().length);
		byte[] bytes = Files.readAllBytes(new File("stubs/media-server/content/files/1001.pano").toPath());
		// Bytes 16 and 17 read little-endian give the XML length, so the first image follows a
		// 20-byte header and the XML.
		int xmlLength = (bytes[16] & 0xff) | (bytes[17] & 0xff) << 8;
		PanoramaDescriptor lobby = PanoramaLoadHelper.loadDescriptor("stubs/media-server/content/files/1001.pano");
		assertEquals(20 + xmlLength, lobby.getVariations()[0].getImageIntervals()[0].Start);
		assertTrue(lobby.getVariations()[0].hasNight());

		// Flipping one bit of the first byte changes the file's UUID; it is flipped back so each
		// check meets only one fault.
		bytes[0] ^= 1;
		assertRefused(bytes, UnexpectedFileUuidException.class);
		bytes[0] ^= 1;
		// With the UUID intact, the change at byte 19 must surface as an XML parse failure.
		bytes[19] = 0x7f;
		assertRefused(bytes, CouldNotParseXmlException.class);
	}

	@Test
	public void cubeTexturesAndFilterCountRight() throws Exception {
		// Filling six faces must leave the iterator with no seventh slot.
		SetterIterator<Integer> faces = new CubeElements<Integer>().setterIterator();
		for (int face = 0; face < 6; face++)
			faces.setAndMove(face);
		assertFalse("six faces and no more", faces.hasNext());

		List<Integer> deleted = new ArrayList<Integer>();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glDeleteTextures"))
				deleted.add(((int[]) args[1])[0]);
			return null;
		});
		// Covers both texture kinds the manager makes, a bitmap-backed one and an asynchronous
		// one.
		TexturesManager textures = new TexturesManager(2, null, new AsyncContext());
		for (Object texture : new Object[] { textures.make(new SimpleBitmapFactory(null)), textures.makeAsync() }) {
			// Plants name 7 in the private field as if the texture had been uploaded.
			ReflectionHelpers.setField(texture, "textures", new int[] { 7 });
			((ITexture) texture).unload(gl);
			((ITexture) texture).unload(gl);
		}
		// Each texture frees 7 once and then passes 0, which OpenGL ignores, so a second unload
		// deletes nothing.
		assertEquals("a freed name is not freed again", Arrays.asList(7, 0, 7, 0), deleted);

		LowPassFilter2 filter = new LowPassFilter2(1000);
		filter.add(new float[] { 2, 4 }, 0);
		filter.add(new float[] { 4, 8 }, 1);
		// The expected value is the plain average, (2+4)/2 = 3 and (4+8)/2 = 6.
		assertArrayEquals(new float[] { 3, 6 }, filter.getValue(), 0);
	}

	@Test
	public void tempFilesAreRemovedAndTallImagesShrink() throws Exception {
		TempFilesContext previews = new TempFilesContext(RuntimeEnvironment.getApplication(), "tempPreviews");
		File preview = previews.createTempFile();
		// discard removes files made through its own context.
		previews.discard();
		assertFalse(preview.exists());
		File left = new TempFilesContext(RuntimeEnvironment.getApplication(), "preloader_data/42").createTempFile();
		// clearTempDirectory also removes files left by other contexts, such as the one under
		// preloader_data/42.
		TempFilesContext.clearTempDirectory(RuntimeEnvironment.getApplication());
		assertFalse(left.exists());

		File tall = File.createTempFile("tall", ".png");
		ImageIO.write(new BufferedImage(8, 300, BufferedImage.TYPE_INT_RGB), "png", tall);
		// An 8 by 300 image decoded with a limit of 100 must come back at most 100 high.
		assertTrue(BitmapHelper.decodeBitmap(tall.getPath(), 100).getHeight() <= 100);
	}

	/**
	 * fail throws an AssertionError, not an Exception, so it passes through the catch; comparing
	 * exact classes also refuses subclasses and any other failure.
	 */
	static void assertRefused(byte[] file, Class<? extends Exception> refusal) throws Exception {
		File broken = File.createTempFile("pano", "");
		Files.write(broken.toPath(), file);
		try {
			PanoramaLoadHelper.loadDescriptor(broken.getPath());
			fail("refused with " + refusal.getSimpleName());
		} catch (Exception e) {
			assertEquals(refusal, e.getClass());
		}
	}
}
