/*
 * Calls Seeker and HttpRetriever directly against the GameServer from TestSupport.server, as a
 * profile holding token-alice, and compares parsed model fields with the server's seeded data. The
 * tests cover duels, hall-of-fame pictures, comments, the feed, votes and favourites, update
 * counts, guest and SNS registration, profiles and followees, and sponsor results. They also cover
 * connection reuse after error replies, multipart posts without a file and the Getter classes'
 * cancel behaviour. Several calls change server state that later assertions in the same test read,
 * so the order of calls within a test matters.
 */
package com.sellanor.pengpenggou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.GetterUnplayedDuel;
import com.sellanor.pengpenggou.http.GetterUnviewedPic;
import com.sellanor.pengpenggou.http.GetterUserProfile;
import com.sellanor.pengpenggou.http.HttpRetriever;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.Comment;
import com.sellanor.pengpenggou.models.Duel;
import com.sellanor.pengpenggou.models.FullPicUpdates;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.models.UserProfile;

import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import snsnet.SnsNetwork;

/**
 * The Seeker calls the screens rest on, against the stand-in: every model field the app reads comes
 * out of the reply, so a JSON key the server and the models spell differently fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class SeekerTest {

	private GameServer server;
	/**
	 * Built by hand instead of read from storage, so the Seeker sends exactly this token and
	 * package name.
	 */
	private MyUserProfile alice;
	private Seeker seeker;

	@Before
	public void setUp() {
		server = TestSupport.server();
		alice = new MyUserProfile();
		alice.token = "token-alice";
		alice.packageName = "com.sellanor.pengpenggou";
		seeker = new Seeker(alice);
	}

	@Test
	public void picturesDuelsAndComments() {
		// Category 20310 is seeded with two duels; the first is d20310_1.
		ArrayList<Duel> duels = seeker.getNewDuels(0, 0, 20310);
		assertEquals(2, duels.size());
		Duel duel = duels.get(0);
		assertEquals("d20310_1", duel.getDuelId());
		assertEquals(20310, duel.getCategoryId());
		assertEquals("Which cat is cuter", duel.question);
		assertNotNull(duel.getCreationDate());
		assertEquals("p20310_2.png", duel.getPic2().getPicFileName());
		assertEquals("Bob", duel.getPic2().getUserProfile().username);
		assertEquals("A cat toy", duel.getDuelPrize().getDescription());
		assertEquals("CAT-001", duel.getDuelPrize().getIdentificationNumber());
		assertEquals("prize1.png", duel.getDuelPrize().getPicFile());
		// Category 20120's first duel carries a campaign on its first picture, while 20310's does
		// not.
		assertEquals("spring_shoes", seeker.getNewDuels(0, 0, 20120).get(0).getPic1Campaign());

		// the duel Bob already picked in: counts, comments, followees' picks, campaign
		Pic hat = seeker.getPicsForHallOfFame(0, 20110).get(0);
		assertEquals("p20110_1.png", hat.getPicFileName());
		assertEquals(20110, hat.getPicCategoryId());
		assertEquals("picture 1 of 20110", hat.getPicComment());
		assertNotNull(hat.getCreationDate());
		// Order: played, won, comments, SNS won, SNS lost.
		assertEquals(Arrays.asList(1, 1, 2, 1, 0), Arrays.asList(hat.getPlayedDuels(), hat.getWonDuels(),
				hat.getNComments(), hat.getSnsWonDuels(), hat.getSnsLostDuels()));
		assertEquals("0.0", hat.getLatitude());
		Pic shoes = seeker.getPicsForHallOfFame(0, 20120).get(0);
		assertEquals("spring_shoes", shoes.getMarketingUrl());
		assertEquals(199.0, shoes.getPrice(), 0);
		// The campaign URL is the server URL, the marketing request path and the campaign name
		// joined directly.
		assertTrue(seeker.getMarketCampaign(StaticDef.URL_SERVER + StaticDef.REQUEST_MARKETING + "spring_shoes")
				.contains("spring_shoes"));

		ArrayList<Comment> comments = seeker.getComments("p20110_1.png", 0);
		assertEquals("I want it", comments.get(0).getComment());
		assertEquals("Chen", comments.get(0).getUserProfile().username);
		assertNotNull(comments.get(0).getCreationDate());
		// insertComment returns true on success, and the new comment comes first at offset 0.
		assertTrue(seeker.insertComment("p20110_1.png", "Lovely"));
		assertEquals("Lovely", seeker.getComments("p20110_1.png", 0).get(0).getComment());

		// the feed sends each picture once, never my own
		ArrayList<Pic> feed = seeker.getPicLists(20110);
		assertEquals(3, feed.size());
		assertEquals("Bob", feed.get(0).getUserProfile().username);
		// Calling again with the same category returns nothing, as each picture is sent only once.
		assertEquals(0, seeker.getPicLists(20110).size());

		seeker.setWinnerToDuel("d20110_1", "p20110_1.png");
		// u1 is Alice on the server, so her vote and favourite are stored under that id.
		assertEquals("p20110_1.png", server.duels.get("d20110_1").votes.get("u1"));
		seeker.setFavoriteToPic(hat);
		assertTrue(server.pictures.get("p20110_1.png").favouredBy.contains("u1"));

		FullPicUpdates updates = seeker.getPicUpdates("2000-01-01 00:00:00");
		assertNotNull(updates.getDateOfLastUpdates());
		// An early date makes the reply include all six pictures and the counters below.
		assertEquals(6, updates.getArrayPic().size());
		assertEquals(Arrays.asList(2, 2, 3, 35, 2), Arrays.asList(updates.getPicUpdates().getDuelsNumber(),
				updates.getPicUpdates().getWonDuelsNumber(), updates.getPicUpdates().getCommentsNumber(),
				updates.getPicUpdates().getLevelIndex(), updates.getPicUpdates().getLevelUpdates()));
	}

	@Test
	public void profilesFriendsAndSponsor() {
		// Null params register a guest, whose username starts with "guest" and who has no sponsor.
		MyUserProfile guest = new Seeker().initiate(null);
		assertTrue(guest.username.startsWith("guest"));
		assertNotNull(guest.openid);
		assertEquals(0, guest.hasASponsor);
		assertEquals(guest.openid, server.userByToken(guest.token).openid);

		// Alice picks the same picture as Bob in d20110_1 before Bob's profile is read; viewCorr
		// then reads 1.0.
		seeker.setWinnerToDuel("d20110_1", "p20110_1.png");
		UserProfile bob = seeker.getUserProfile("u2");
		assertEquals(Arrays.asList("Bob", "1", "Beijing", "avatar_u2.png"), Arrays.asList(bob.username, bob.gender, bob.city, bob.picFile));
		assertEquals(Arrays.asList(1, 1, 12), Arrays.asList(bob.level, bob.playedDuels, bob.uploadedPictures));
		assertTrue(bob.age > 30 && bob.followee && bob.follower);
		assertEquals(1.0, bob.viewCorr, 0);

		assertEquals("u2", seeker.getMyFollowees(0).get(0).openid);
		assertEquals(2, seeker.getMyFollowers(0).size());
		assertEquals("u2", seeker.getMyFolloweesForPic("p20110_1.png", 0).get(0).openid);
		// The search matches the partial, upper-case "CHE" against Chen.
		ArrayList<UserProfile> chen = seeker.findNewFolloweesByName("CHE", 0);
		assertEquals("Chen", chen.get(0).username);
		// Adding and then removing the same one-element list each report one followee changed.
		assertEquals(1, seeker.addFolloweeList(chen));
		assertEquals(1, seeker.removeFolloweeList(chen));

		// an SNS user signs in, and Alice adds her SNS friends who play
		String mine = SnsNetwork.signUp(SnsNetwork.SINA, "Alice on Sina");
		String friend = SnsNetwork.signUp(SnsNetwork.SINA, "Sina friend");
		SnsNetwork.befriend(SnsNetwork.SINA, mine, friend);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_SINA_WEIBO));
		// The friend's own access token signs the friend in, creating a server user named after
		// the SNS account.
		params.add(new BasicNameValuePair("access_token", SnsNetwork.grant(SnsNetwork.SINA, friend)[0]));
		assertEquals("Sina friend", new Seeker().initiate(params).username);
		// Alice's token on the same network finds that one friend, who now plays, and follows
		// them.
		assertEquals(1, seeker.addFolloweesFromSns(SnsNetwork.grant(SnsNetwork.SINA, mine)[0],
				StaticDef.REGISTRATION_SINA_WEIBO, mine, null));

		// A 4x4 bitmap is uploaded as the icon; the server keeps its bytes under the returned
		// picFile.
		MyUserProfile edited = seeker.setUserDataAndIcon("Alicia", "2", "1991-02-03",
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertEquals(Arrays.asList("Alicia", "token-alice"), Arrays.asList(edited.username, edited.token));
		assertEquals(Arrays.asList(1991, 2, 3, 35), Arrays.asList(edited.dateOfBirthYear, edited.dateOfBirthMonth,
				edited.dateOfBirthDay, edited.levelIndex));
		assertTrue(server.avatarBytes.containsKey(edited.picFile));
		seeker.setUserDataAndIcon("Bob", "2", "1991-02-03", null);
		assertEquals("-1", alice.username);

		assertEquals(Seeker.SUCCESS, seeker.setMySponsor("LotusShop"));
		assertEquals(Seeker.ERROR_WITH_DATA, seeker.setMySponsor("Nobody"));
	}

	@Test
	public void errorRepliesGiveTheirConnectionsBack() {
		// the shared client has two connections to the server: after two error replies of each
		// kind of request, the next request is still answered
		List<Runnable> requests = Arrays.asList(() -> seeker.getNewDuels(0, 0, 20310),
				() -> seeker.setUserDataAndIcon("Alicia", "2", "1991-02-03", null),
				() -> new HttpRetriever().retrievePostMultiPart(StaticDef.URL_SERVER + StaticDef.REQUEST_UPLOAD_PICTURE,
						new ArrayList<NameValuePair>(), "pic.png", new ByteArrayInputStream(new byte[1])));
		for (Runnable request : requests) {
			// All three routes reply 500, so whichever request runs gets an error reply.
			for (String route : new String[] {StaticDef.REQUEST_GET_NEW_DUEL, StaticDef.REQUEST_SET_USER_DATA_AND_ICON,
					StaticDef.REQUEST_UPLOAD_PICTURE}) {
				server.answer(route, 500, "error");
			}
			// Two runs per kind match the two connections. A connection an error reply failed to
			// release would leave the duel check below unanswered.
			request.run();
			request.run();
			// Clearing the forced answers under the server's monitor restores normal replies
			// before the check.
			synchronized (server) {
				server.answers.clear();
			}
			assertEquals(2, seeker.getNewDuels(0, 0, 20310).size());
		}
	}

	@Test
	public void aMultipartPostWithoutAPictureSendsItsTextParts() {
		server.answer(StaticDef.REQUEST_UPLOAD_PICTURE, 200, "done");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pic_comment", "No picture"));
		// The null stream means no file part; the text part must still arrive as a form field.
		assertEquals("done", new HttpRetriever().retrievePostMultiPart(StaticDef.URL_SERVER + StaticDef.REQUEST_UPLOAD_PICTURE,
				params, "pic.png", null));
		assertEquals("No picture", server.requests(StaticDef.REQUEST_UPLOAD_PICTURE).get(0).params.get("pic_comment"));
	}

	@Test
	public void gettersFetchAgainAfterACancel_aGetForAnotherProfileDropsTheFetchUnderWay() {
		// Starts from a reset server with Alice signed in.
		TestSupport.reset();
		TestSupport.signInAsAlice();
		Context app = RuntimeEnvironment.getApplication();
		List<String> got = new ArrayList<String>();
		GetterUnplayedDuel duels = new GetterUnplayedDuel(app) {
			@Override
			public void onGetReturn(Duel duel) {
				got.add("duel of " + duel.getCategoryId());
			}
		};
		GetterUnviewedPic pics = new GetterUnviewedPic(app) {
			@Override
			public void onGetReturn(Pic pic) {
				got.add("pic of " + pic.getPicCategoryId());
			}
		};
		GetterUserProfile profiles = new GetterUserProfile(app) {
			@Override
			public void onGetReturn(UserProfile profile) {
				got.add(profile.username);
			}
		};
		// The first fetch of each pair is cancelled before its result arrives, so only the refetch
		// reaches onGetReturn.
		duels.get(20110);
		duels.cancel();
		duels.get(20310);
		pics.get(20110);
		pics.cancel();
		pics.get(20120);
		// Asking for u2 while u3's fetch is under way drops u3's fetch; u2 is then cancelled and
		// asked for again.
		profiles.get("u3");
		profiles.get("u2");
		profiles.cancel();
		profiles.get("u2");
		TestSupport.await(() -> got.contains("Bob"));
		// Exactly one result per getter, in the order the getters were started; Bob is u2.
		assertEquals(Arrays.asList("duel of 20310", "pic of 20120", "Bob"), got);
	}
}
