/*
 * Static gateway between the app and its Firebase Realtime Database and Storage: most methods
 * write a node, read one once, or register a listener that keeps calling back. Data sits under a
 * few roots: users/<id>, conversation/<pair key> for chat messages and typing flags,
 * messages/<receiver>/<sender> for one latest-message summary per partner, confession/<id> with
 * comments and userLike children, BlockUsers and flag. Reads are asynchronous, so results reach
 * the caller only through the listener or Idelegate passed in, and the onCancelled handlers are
 * empty, so a cancelled read delivers nothing. Several writers also refresh the caller's online
 * and timeStamp fields through updateUserStatus. The confession methods keep the cached user's
 * allConfessionId in step with the database.
 */
package com.velvatia.chat.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.listener.OnCommentChangeListener;
import com.velvatia.chat.listener.OnDeleteFileListener;
import com.velvatia.chat.listener.OnGetConfessionListener;
import com.velvatia.chat.listener.OnGetConversationListoner;
import com.velvatia.chat.listener.OnGetMessageListener;
import com.velvatia.chat.listener.OnGetUserListener;
import com.velvatia.chat.listener.OnLikeChangeListener;
import com.velvatia.chat.listener.OnLogoutSuccessListener;
import com.velvatia.chat.listener.OnTypingChangeListener;
import com.velvatia.chat.models.ChatHistory;
import com.velvatia.chat.models.ChatMessage;
import com.velvatia.chat.models.Comment;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.service.ChatService;
import com.velvatia.chat.update_firebasestorage.FirebaseStorageUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * Holds no instance state; every member is static and works on the shared FirebaseDatabase and
 * FirebaseStorage instances and on the user cached in MyApplication.
 */
public class ServerUtil {
    private static final String TAG = ServerUtil.class.getSimpleName();
    /**
     * Minimum age in milliseconds, 30*1000 = 30000, that a confession must reach before
     * onGetListConfessionSuccess includes it. A confession created 10000 ms ago is skipped; one
     * created 45000 ms ago is kept.
     */
    public final static long TIME_FAKE_VALIDATE_CONFESSION = 30*1000;

    /**
     * setValue replaces the whole users/<userId> node with the serialized User, so any child not
     * carried by this object, such as a field written separately by updateUserStatus, is
     * overwritten by the User's own value or removed.
     */
    public static void saveUser(User user) {
        Log.e(TAG, "saveUser: ");
        FirebaseDatabase.getInstance().getReference("users")
                .child(user.getUserId())
                .setValue(user);
    }
    /**
     * Chooses the source from the flags already on the User object and does not ask storage
     * whether the file exists; the String overload below does that check instead.
     */
    public static void displayUserImageAvatar(User user, Context mContext, ImageView mImgAvata){
        // An uploaded avatar takes precedence over imageUrl. With neither, or with no user, the
        // view is left unchanged.
        if(user!=null&&user.isUseUploadedAva()){
            // The uploaded avatar's storage path is derived only from the user id, so each user
            // has exactly one uploaded avatar location; R.drawable.account is the fallback image.
            FirebaseStorageUtils.displayImageFromFirebaseStorage(mContext,mImgAvata,
                    User.getAvatarFileReferenceFromServer(user.getUserId()), R.drawable.account);
        }else if (user!=null&&user.getImageUrl()!=null){
            // Picasso shows the placeholder until the URL loads; noFade swaps the image in without
            // the default crossfade.
            Picasso.with(mContext)
                    .load(user.getImageUrl())
                    .placeholder(R.drawable.account)
                    .noFade()
                    .into(mImgAvata);
        }
    }

    /**
     * Unlike the User overload, this asks storage whether the uploaded avatar file exists and
     * decides from that answer. The answer arrives later, so the ImageView may change after this
     * method has returned.
     */
    public static void displayUserImageAvatar(String userId, final String imageUrl, final Context mContext, final ImageView mImgAvata){
        String fileAvaUploadedRef = User.getAvatarFileReferenceFromServer(userId);
        FirebaseStorageUtils.checkIsFileRefExists(mContext, fileAvaUploadedRef, new Idelegate() {
            @Override
            public void callBack(Object value, int where) {
                 // A where value of 1 from the existence check selects the uploaded file; any
                 // other value falls back to imageUrl through Picasso.
                 if(where==1){
                     FirebaseStorageUtils.displayImageFromFirebaseStorage(mContext,mImgAvata,
                             User.getAvatarFileReferenceFromServer(userId), R.drawable.account);
                 }else{
                     Picasso.with(mContext)
                             .load(imageUrl)
                             .placeholder(R.drawable.account)
                             .noFade()
                             .into(mImgAvata);
                 }
            }
        });
    }

    /**
     * Notification variant of the overload above. When the uploaded file is found, the storage
     * helper loads it for the RemoteViews and reports through callback. Otherwise nothing is
     * loaded here and the URL is handed back for the caller to load.
     */
    public static void displayUserImageAvatarOnNotification(String userId, final String imageUrl,
                                                            final Context mContext, final RemoteViews mRemoteView, final Idelegate callback){
        String fileAvaUploadedRef = User.getAvatarFileReferenceFromServer(userId);
        FirebaseStorageUtils.checkIsFileRefExists(mContext, fileAvaUploadedRef, new Idelegate() {
            @Override
            public void callBack(Object value, int where) {
                if(where==1){
                    FirebaseStorageUtils.displayImageFromFirebaseStorageToBitmap(mContext,mRemoteView,
                            User.getAvatarFileReferenceFromServer(userId), callback);
                }else{
                     // Passes imageUrl back with where 0, so the caller can tell this branch from
                     // the storage branch by that value.
                     callback.callBack(imageUrl,0);
                }
            }
        });
    }

    /**
     * Writes only the allConfessionId child, so the rest of the user node stays as stored; the
     * caller must already have updated the list on the User object.
     */
    public static void updateUserConfessionId(User user){
        Log.e(TAG, "saveUser: ");
        FirebaseDatabase.getInstance().getReference("users")
                .child(user.getUserId())
                .child("allConfessionId")
                .setValue(user.getAllConfessionId());
    }

    /**
     * Three steps keep the sources in step: the database flag first, then the locally cached user
     * through AppUtils.saveUser, then the file upload to the path derived from yourId. The User
     * overload of displayUserImageAvatar reads that same flag.
     */
    public static void updateUserAvatar(Context ctx, String yourId, String fileLocalPath){
        FirebaseDatabase.getInstance().getReference("users")
                .child(yourId)
                .child("useUploadedAva")
                .setValue(true);

        // Expects MyApplication to already hold the signed-in user; the flag is set on that cached
        // object before it is persisted.
        User user =  MyApplication.getInstance().getUser_2();
        user.setUseUploadedAva(true);
        AppUtils.saveUser(ctx, user);

        FirebaseStorageUtils.uploadFileFromFileInputStream(fileLocalPath,User.getAvatarFileReferenceFromServer(yourId));
    }

    /**
     * push() creates a new child under conversation/<conversation key> whose key is generated on
     * the client, so it is known at once and returned before the write completes. The same pair
     * key comes from AppUtils.getConversation for both directions, and the sender is also marked
     * online with a fresh timeStamp.
     */
    public static String saveConversation(String yourId, String friendId, ChatMessage message){
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("conversation")
                .child(AppUtils.getConversation(yourId, friendId))
                .push();
        String key = reference.getKey();
        Log.e(TAG, "saveConversation: "+key );
        reference.setValue(message);
        updateUserStatus(yourId,true);
        return key;
    }

    /**
     * Overwrites messages/<receiverId>/<senderId>, so each receiver keeps only one summary per
     * sender, holding the newest message, time and type. The sender's name, image URL and notifiId
     * are copied into it for display without another user lookup.
     */
    public static void saveMessage(String receiverId, User sender, ChatMessage message, boolean isRead){
        FirebaseDatabase.getInstance().getReference("messages")
                .child(receiverId+"/"+sender.getUserId())
                .setValue(new ChatHistory(
                        sender.getUserId(),
                        sender.getName(),
                        message.getMss(),message.getTime(),
                        sender.getImageUrl(), isRead,sender.getNotifiId(),message.getMssType()));
    }

    /**
     * Rebuilds the whole summary from history with only the read flag replaced, because setValue
     * on this node replaces every field; any field the ChatHistory constructor does not take would
     * be lost.
     */
    public static void readMessage(String userId, ChatHistory history, boolean isReaded){
        FirebaseDatabase.getInstance().getReference("messages")
                .child(userId+"/"+history.getU_id())
                .setValue(new ChatHistory(
                        history.getU_id(),
                        history.getName(),
                        history.getMss(),history.getTime(),
                        history.getImg_url(), isReaded,history.getNotifiId(),history.getMssType()));
    }

    /**
     * One-time read of users/<userId>. When areYou is true the result is also cached locally
     * through AppUtils.saveUser before the listener runs. requestCode is passed back unchanged so
     * one listener can tell several requests apart. A missing node yields a null User; a
     * conversion failure is only logged and the listener is never called.
     */
    public static void getUser(final Context context, String userId, final boolean areYou, final OnGetUserListener listener, final int requestCode){
        FirebaseDatabase.getInstance().getReference("users")
                .child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "getUser: "+dataSnapshot );
                try{
                    User mUser = dataSnapshot.getValue(User.class);
                    // Only the caller's own profile is cached, so looking up a friend never
                    // replaces the locally stored user.
                    if(areYou){
                        AppUtils.saveUser(context,mUser);
                    }
                    Log.e(TAG, "listener.onSuccess " );
                    listener.onSuccess(mUser,requestCode);
                }catch (DatabaseException e){
                    Log.e(TAG, "getUser: "+e.getMessage() );
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns the listener, which stays registered until the caller removes it from
     * conversation/<conversation key>.
     */
    public static ChildEventListener getConversation(final String yourId, final String friendId, final OnGetConversationListoner listener){
        // Both orders of the two ids map to the same node through AppUtils.getConversation, so
        // each side of a chat listens to the same messages.
        DatabaseReference mReference = FirebaseDatabase.getInstance().getReference("conversation")
                .child(AppUtils.getConversation(yourId,friendId));
        // A child listener first reports every existing child once and then each new one. Edits,
        // removals and moves are ignored, so a deleted message stays on screen until the caller
        // reloads.
        return mReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "getConversation: "+dataSnapshot );
                try{
                    // pushTyping stores a boolean under this same node, keyed by a user id. Such a
                    // child cannot be converted to ChatMessage, so it ends in the catch below and
                    // is only logged, never forwarded.
                    ChatMessage message = dataSnapshot.getValue(ChatMessage.class);
                    if(message!=null){
                        // m_id becomes "<conversation key>/<push key>", the message's full path
                        // below conversation. A null message is still passed to the listener
                        // without an id.
                        message.setM_id(AppUtils.getConversation(yourId, friendId)+"/"+dataSnapshot.getKey());
                    }
                    listener.onSuccess(message);
                }catch (DatabaseException e){
                    Log.e(TAG, "getConversation: "+e.getMessage() );
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns the listener so the caller can detach it from messages/<userId>. A value listener
     * delivers the whole subtree, so each call rebuilds the full list.
     */
    public static ValueEventListener getMessage(String userId, final OnGetMessageListener listener){
        return FirebaseDatabase.getInstance().getReference("messages")
                .child(userId)
                .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "getMessage: "+dataSnapshot );
                // Keyed by the time string in reverse natural order, so the newest entry comes
                // first when all times have the same digit count. Strings compare character by
                // character: in reverse order "20" sorts before "100".
                TreeMap<String,ChatHistory> chatMap = new TreeMap<>(Collections.<String>reverseOrder());
                for (DataSnapshot child: dataSnapshot.getChildren()){
                    // The time must be stored as a string; this cast reads it directly from the
                    // raw child before the typed conversion below.
                    String time = (String) child.child("time").getValue();
                    try{
                        ChatHistory chat = child.getValue(ChatHistory.class);
                        // Two summaries with an identical time string share one key, so the later
                        // one in iteration replaces the earlier and only one is shown.
                        chatMap.put(time, chat) ;
                    }catch (DatabaseException e){
                        Log.e(TAG, "getMessage: "+e.getMessage() );
                    }

                }
                // The listener stays registered until the caller removes the returned one from
                // messages/<userId>, so it receives the full sorted list again on every change
                // under this user's messages.
                listener.onSuccess(chatMap.values());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Removes only the caller's summary entry for this partner. The conversation node and the
     * partner's own summary are left as they are, and the caller is marked online again.
     */
    public static void deleteMessage(String yourId, String partnerId){
        FirebaseDatabase.getInstance().getReference("messages"+"/"+yourId)
                .child(partnerId).removeValue();

        updateUserStatus(yourId,true);
    }

    /**
     * Accounts whose only linked provider is "google.com" also get their Google access revoked;
     * every other account is just signed out of Firebase and reported as successful at once.
     */
    public static void logout(Context context, final OnLogoutSuccessListener listener){
        // getCurrentUser() must not be null here; the method assumes a signed-in Firebase user.
        List<String> provider = FirebaseAuth.getInstance().getCurrentUser().getProviders();
        if(provider.size()==1 && provider.get(0).equals("google.com")){
            Log.e(TAG, "logout: gg" );
            // Built with the default sign-in options, so revokeAccess acts on whatever Google
            // account that client resolves for this context.
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN);
            // onComplete runs whether revoke succeeds or fails, so it acts only on success and
            // leaves a failure to the failure listener. Both paths sign out of Firebase.
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            FirebaseAuth.getInstance().signOut();
                            listener.OnSuccess();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            FirebaseAuth.getInstance().signOut();
                            listener.OnFailue();
                        }
                    });
        }else{
            // Synchronous path: signOut and the callback both run before logout returns.
            FirebaseAuth.getInstance().signOut();
            listener.OnSuccess();
        }
    }
//===============================================================================================
    /*
        LOGIC FOR
        CONFESSION COMMENT AND LIKE
     */

    public static void addConfession(Context ctx,String yourId, Confession confession){
        // The node key is built from yourId and the confession's time, so editContentConfession
        // and removeConfession must pass the same pair to reach it. Only the confession's own
        // confesstionId is appended to the user's list.
        FirebaseDatabase.getInstance().getReference("confession")
                .child(AppUtils.getConfessionId(yourId,confession.getTime()))
                .setValue(confession);
        User user =  MyApplication.getInstance().getUser_2();
        // allConfessionId is one pipe-separated string. With an empty list the id is stored alone;
        // otherwise it is appended, so ids "a" then "b" give "a|b".
        if(user.getAllConfessionId()==null||user.getAllConfessionId().length()<1){
            user.setAllConfessionId(confession.getConfesstionId());
        }else{
            user.setAllConfessionId(user.getAllConfessionId()+"|"+confession.getConfesstionId());
        }
        // The updated list goes to memory, then local storage, then the database, so the three
        // copies agree once the write lands.
        MyApplication.getInstance().setUser(user);
        AppUtils.saveUser(ctx, user);
        updateUserConfessionId(user);


        // Starts ChatService with the "topic_notify" action through AppUtils.startService once the
        // confession is saved.
        Intent service = new Intent(ctx, ChatService.class);
        service.setAction("topic_notify");
        AppUtils.startService(ctx, service);
    }
    /**
     * Writes only the confesstionText child; the likes, comments and paths of the confession stay
     * untouched.
     */
    public static void editContentConfession(String yourId, Confession confession){
        FirebaseDatabase.getInstance().getReference("confession")
                .child(AppUtils.getConfessionId(yourId,confession.getTime()))
                .child("confesstionText")
                .setValue(confession.getConfesstionText());
    }
    /**
     * Reads the full confession first so its image paths and comment images are known. The work
     * then runs inside that callback: storage files, the database node, and finally the id in the
     * user's list. If the read never calls back, nothing is deleted.
     */
    public static void removeConfession(final Context ctx, final String yourId,final Confession confession){
        String confessId = confession.getConfesstionId();
        //get confession
        getDetailConfesssionById(confessId, new OnGetConfessionListener() {
            @Override
            public void onGetConfessionSucces(Confession confession) {
               //remove image in confession
                List<String> paths = confession.getPaths();
                // Image removal is attempted only when AppUtils.hasImage accepts the path list.
                if(AppUtils.hasImage(paths)){
                    for (String path : paths){
                        // Each storage deletion is fire-and-forget: its outcome is only logged,
                        // and the database node below is removed without waiting for it.
                        FirebaseStorageUtils.removeFile(path, new OnDeleteFileListener() {
                            @Override
                            public void onSuccess() {
                                Log.e(TAG, "onSuccess: delete confession" );
                            }

                            @Override
                            public void onFailure() {
                                Log.e(TAG, "onFailure: delete confession" );
                            }
                        });
                    }
                }
              //remove image in cmt
                List<Comment> cmt = confession.getComments();
                Log.e(TAG, "removeConfession: cmt sie"+(cmt!=null?cmt.size():"null"));
                if(cmt!=null&&cmt.size()>0){
                    for (Comment comment: cmt){
                        // For comments of type 2 the comment field is passed to removeFile as a
                        // storage path; comments of any other type have no file to delete.
                        if(comment.getCmtType() == 2){
                            FirebaseStorageUtils.removeFile(comment.getComment(), new OnDeleteFileListener() {
                                @Override
                                public void onSuccess() {
                                    Log.e(TAG, "onSuccess: delete confession" );
                                }

                                @Override
                                public void onFailure() {
                                    Log.e(TAG, "onFailure: delete confession" );
                                }
                            });
                        }
                    }
                }
                //remove confession
                FirebaseDatabase.getInstance().getReference("confession")
                        .child(AppUtils.getConfessionId(yourId,confession.getTime()))
                        .removeValue();
                // The node path uses the time from the re-read confession, and the cached user's
                // list is edited with String.replace, which removes every occurrence of the id but
                // keeps the pipes around it: removing "b" from "a|b|c" leaves "a||c".
                User user =  MyApplication.getInstance().getUser_2();
                 // A list of one character or less is left as it is, and in that case neither the
                 // cache nor the database copy is updated.
                 if(user.getAllConfessionId()!=null&& user.getAllConfessionId().length()>1){
                     user.setAllConfessionId(user.getAllConfessionId().replace(confession.getConfesstionId(),""));
                     MyApplication.getInstance().setUser(user);
                     AppUtils.saveUser(ctx, user);
                     ServerUtil.updateUserConfessionId(user);
                 }
            }

            @Override
            public void onGetAllConfessionSuccess(List<Confession> mList) {

            }
        });

    }
    /**
     * Light read: copies the scalar fields, likes and image paths, but not comments. Callers that
     * need comments use getDetailConfesssionById.
     */
    public static void getConfesssionById(String confessionId,final OnGetConfessionListener listener){
       FirebaseDatabase.getInstance()
                .getReference("confession")
                .child(confessionId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot child) {
                        Log.e(TAG, "getConfesssionById: "+child );
                        // Built field by field instead of with getValue(Confession.class), so a
                        // missing child simply leaves a null field or an empty list. If the node
                        // does not exist, the listener still gets a Confession whose fields are
                        // all null.
                        Confession confession = new Confession();
                        confession.setUserId((String) child.child("userId").getValue());
                        confession.setConfesstionText((String) child.child("confesstionText").getValue());
                        confession.setTime((String) child.child("time").getValue());
                        confession.setConfesstionId((String) child.child("confesstionId").getValue());

                        List<String> mLikes = new ArrayList<>();
                        // Each like child holds the liker's id as its value (see
                        // updateLikeChange), so this list is a list of user ids.
                        for (DataSnapshot like : child.child("userLike").getChildren()){
                            mLikes.add((String) like.getValue());
                        }
                        confession.setUserLike(mLikes);

                        List<String> mPaths = new ArrayList<>();
                        for (DataSnapshot path : child.child("paths").getChildren()){
                            mPaths.add((String) path.getValue());
                        }
                        confession.setPaths(mPaths);

                        listener.onGetConfessionSucces(confession);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }
    /**
     * Same as getConfesssionById plus the comments. removeConfession relies on these to find
     * comment images.
     */
    public static void getDetailConfesssionById(String confessionId,final OnGetConfessionListener listener){
        FirebaseDatabase.getInstance()
                .getReference("confession")
                .child(confessionId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot child) {
                        Log.e(TAG, "getConfesssionById: "+child );
                        Confession confession = new Confession();
                        confession.setUserId((String) child.child("userId").getValue());
                        confession.setConfesstionText((String) child.child("confesstionText").getValue());
                        confession.setTime((String) child.child("time").getValue());
                        confession.setConfesstionId((String) child.child("confesstionId").getValue());

                        List<Comment> mComments = new ArrayList<>();
                        for (DataSnapshot cmt : child.child("comments").getChildren()){
                            // Each comment is converted directly to Comment here; a child that
                            // cannot be converted throws a DatabaseException, which this method
                            // does not catch.
                            Comment comment = cmt.getValue(Comment.class);
                            mComments.add(comment);
                        }
                        confession.setComments(mComments);

                        List<String> mLikes = new ArrayList<>();
                        for (DataSnapshot like : child.child("userLike").getChildren()){
                            mLikes.add((String) like.getValue());
                        }
                        confession.setUserLike(mLikes);

                        List<String> mPaths = new ArrayList<>();
                        for (DataSnapshot path : child.child("paths").getChildren()){
                            mPaths.add((String) path.getValue());
                        }
                        confession.setPaths(mPaths);

                        listener.onGetConfessionSucces(confession);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }
    /**
     * Orders by the time child and keeps the last 100 in that order, the newest when all times are
     * strings of equal length. onGetListConfessionSuccess then drops recent ones and re-sorts
     * newest first.
     */
    public static void getAllConfesstion(final OnGetConfessionListener listener){
        FirebaseDatabase.getInstance().getReference("confession")
                .orderByChild("time")
                .limitToLast(100)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                onGetListConfessionSuccess(dataSnapshot,listener) ;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Pages by node key: startAt is inclusive, so the confession with firstKey itself is returned
     * again as the first of up to 100 results.
     */
    public static void getMoreConfesstion(OnGetConfessionListener listener, String firstKey){
        FirebaseDatabase.getInstance().getReference("confession")
                .orderByKey()
                .startAt(firstKey)
                .limitToFirst(100)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        onGetListConfessionSuccess(dataSnapshot,listener) ;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Shared parser for the list queries. It skips entries with no usable time or younger than
     * TIME_FAKE_VALIDATE_CONFESSION, rebuilds each Confession field by field, then delivers the
     * survivors once, newest first by time string.
     */
    private static void onGetListConfessionSuccess(DataSnapshot dataSnapshot, OnGetConfessionListener listener) {
        List<Confession> mList = new ArrayList<>();
        TreeMap<String,Confession> confessMap = new TreeMap<>(Collections.<String>reverseOrder());

        for (DataSnapshot child : dataSnapshot.getChildren()){
            String time = (String) child.child("time").getValue();
            // The literal text "null" is treated like a missing time, as well as an absent or
            // empty value.
            if(time==null||time.equals("")||time.equals("null")){
                continue;
            }
            // time holds epoch milliseconds as text and is compared directly with
            // System.currentTimeMillis().
            long createTime = Long.parseLong(time);
            long now = System.currentTimeMillis();
            // Example: created at 1000 and now 20000 gives 19000 < 30000, so it is skipped; now
            // 40000 gives 39000, so it is kept.
            if(now - createTime < TIME_FAKE_VALIDATE_CONFESSION){
                continue;
            }

            List<Comment> mComments = new ArrayList<>();
            List<String> mLikes = new ArrayList<>();
            Log.e(TAG, "getAllConfesstion: "+dataSnapshot );
            Confession confession = new Confession();
            confession.setUserId((String) child.child("userId").getValue());
            confession.setConfesstionText((String) child.child("confesstionText").getValue());
            confession.setTime(time);
            confession.setConfesstionId((String) child.child("confesstionId").getValue());
            confession.logConfession();

            // Only userId, comment and time are read from each comment node; commentId and cmtType
            // are not copied into these list items.
            for (DataSnapshot cmt : child.child("comments").getChildren()){
                Comment comment = new Comment(
                        (String)cmt.child("userId").getValue(),
                        (String)cmt.child("comment").getValue(),
                        (String)cmt.child("time").getValue());
                mComments.add(comment);
            }
            confession.setComments(mComments);

            for (DataSnapshot like : child.child("userLike").getChildren()){
                mLikes.add((String) like.getValue());
            }
            confession.setUserLike(mLikes);

            List<String> mPaths = new ArrayList<>();
            for (DataSnapshot path : child.child("paths").getChildren()){
                mPaths.add((String) path.getValue());
            }
            confession.setPaths(mPaths);

            // Confessions with the same time string share a map key, so only the last one read
            // survives.
            confessMap.put(time,confession);
        }
        // mList follows the map's reverse string order of time, newest first when all times have
        // the same digit count.
        mList.addAll(confessMap.values());

        listener.onGetAllConfessionSuccess(mList);
    }

    /**
     * Matches every confession whose userId equals the given id, with no limit, then applies the
     * same age filter and ordering as the public feed.
     */
    public static void getAllConfesstionByUser(String userId,final OnGetConfessionListener listener){
        FirebaseDatabase.getInstance().getReference("confession")
                .orderByChild("userId")
                .equalTo(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                onGetListConfessionSuccess(dataSnapshot,listener);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The push key is stored in the comment itself as commentId before the write, so the saved
     * node carries its own key. removeComment and editContentComment need that key to address it;
     * the commenter is also marked online.
     */
    public static void addComment(String confessionId, Comment yourComment){
        DatabaseReference newCommentNode = FirebaseDatabase.getInstance().getReference( "confession"+"/"+confessionId)
                .child("comments")
                .push();
        yourComment.setCommentId(newCommentNode.getKey());
        newCommentNode.setValue(yourComment);
        updateUserStatus(yourComment.getUserId(),true);
    }
    /**
     * Deletes the database node first, then, for a type 2 comment, the storage file named by its
     * comment field; the file removal result is only logged.
     */
    public static void removeComment(String confessionId, Comment comment){
        FirebaseDatabase.getInstance().getReference( "confession"+"/"+confessionId)
                .child("comments")
                .child(comment.getCommentId())
                .removeValue();

        if(comment.getCmtType() == 2){
            FirebaseStorageUtils.removeFile(comment.getComment(), new OnDeleteFileListener() {
                @Override
                public void onSuccess() {
                    Log.e(TAG, "onSuccess: delete cmt" );
                }

                @Override
                public void onFailure() {
                    Log.e(TAG, "onFailure: delete cmt" );
                }
            });
        }
    }
    /**
     * Needs the commentId assigned by addComment; only the comment text child is rewritten.
     */
    public static void editContentComment(String confessionId, Comment comment){
        FirebaseDatabase.getInstance().getReference( "confession"+"/"+confessionId)
                .child("comments")
                .child(comment.getCommentId())
                .child("comment")
                .setValue(comment.getComment());
    }

    /**
     * The listener is not returned, so the caller cannot detach it through this class. Each
     * existing comment first arrives through onCommentAdded, then live additions, changes and
     * removals follow.
     */
    public static void getCommentChange(String confessionId, final OnCommentChangeListener listener){
        DatabaseReference mReference = FirebaseDatabase.getInstance().getReference("confession"+"/"+confessionId)
                .child("comments");
        mReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "getCommentAdded: "+dataSnapshot );
                try {
                    Comment comment = dataSnapshot.getValue(Comment.class);
                    listener.onCommentAdded(comment);
                }catch (DatabaseException e){
                    Log.e(TAG, "getCommentChange: "+e.getMessage() );
                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "getCommentChange: "+dataSnapshot );
                try {
                    Comment comment = dataSnapshot.getValue(Comment.class);
                    listener.onCommentChanged(comment);

                }catch (DatabaseException e){
                    Log.e(TAG, "getCommentChange: "+e.getMessage() );
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.e(TAG, "getCommentRemoved: "+dataSnapshot );
                try {
                    Comment comment = dataSnapshot.getValue(Comment.class);
                    // The removed snapshot still carries the deleted data, so the listener
                    // receives the comment that disappeared.
                    listener.onCommentRemoved(comment);
                }catch (DatabaseException e){
                    Log.e(TAG, "getCommentChange: "+e.getMessage() );
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * With callback false this is a one-shot read: the listener removes itself after its first
     * delivery. With true it stays registered with no handle returned, so it keeps reporting every
     * change to the userLike list.
     */
    public static void getLikeChange(String confessionId, final OnLikeChangeListener listener, final boolean callback){
        DatabaseReference mReference = FirebaseDatabase.getInstance().getReference("confession"+"/"+confessionId)
                .child("userLike");

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "getLikeChange: "+dataSnapshot );
                List<String> likes = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    try {
                        String like = (String) child.getValue();
                        likes.add(like);
                    }catch (DatabaseException e){
                       Log.e(TAG, "getLikeChange: "+e.getMessage() );
                    }
                }
                // Passes this same anonymous instance, the only object removeEventListener will
                // match, and detaches it before the listener runs, so no second change reaches it.
                if(!callback)
                    unregisterOnLikeChangeListener(confessionId, this);
                listener.onLikeChange(likes);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // A value listener fires once with the current likes right after registration, then again
        // on every change.
        mReference.addValueEventListener(valueEventListener);
    }
    private static void unregisterOnLikeChangeListener(String confessionId, ValueEventListener listener){
        FirebaseDatabase.getInstance().getReference("confession"+"/"+confessionId)
                .child("userLike")
                .removeEventListener(listener);
    }

    /**
     * A like is stored as userLike/<yourId> = yourId. Keying by the id means liking twice writes
     * the same child and unliking removes just that child.
     */
    public static void updateLikeChange(String yourId, String confessionId, boolean like){
        Log.e(TAG, "updateLikeChange: "+like );
        if(like) {
            FirebaseDatabase.getInstance().getReference("confession"+"/"+confessionId+"/"+"userLike")
                    .child(yourId).setValue(yourId);
        }else{
            FirebaseDatabase.getInstance().getReference("confession"+"/"+confessionId+"/"+"userLike")
                    .child(yourId).removeValue();
        }
       updateUserStatus(yourId,true);
    }


    /*
          LOGIC ONLINE
     */

    public static void getUserRandom(final Context ctx, final String userId, final int sex, final OnGetUserListener listener) {
        // Collects the online users returned by the query, excluding the locally stored user, and
        // hands them to randomUser to pick one.
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "getUserRandom: " + dataSnapshot);
                List<User> mListChat = new ArrayList<>();
                User you = AppUtils.getUser(ctx);
                for (DataSnapshot i : dataSnapshot.getChildren()) {
                    try {
                        User user = i.getValue(User.class);
                        // Compares against the user stored by AppUtils, not the userId argument;
                        // randomUser removes the userId argument separately.
                        if (user.getUserId().equals(you.getUserId())) {
                            Log.e("checkuser", "continue");
                            continue;
                        }
                        mListChat.add(user);
                    }catch (DatabaseException e){
                        Log.e(TAG, "getUserRandom: "+e.getMessage() );
                    }
                }
                randomUser(mListChat, userId, listener, sex);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Filters on online == true and keeps the last 50. Every match has the same value, so the
        // order among them falls to node keys and the 50 with the highest keys are returned.
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .orderByChild("online")
                .equalTo(true)
                .limitToLast(50)
                .addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Filters the candidates, then picks one at random and always reports with request code 0.
     * Above 10 candidates it prefers those active within the last 120 seconds, but only when at
     * least 10 such exist.
     */
    private static void randomUser(List<User> mListChat, String userId, OnGetUserListener listener, int sex) {
        Random random = new Random();
        int size = mListChat.size();

        // The sex filter applies only for 0 or 1 and compares as a string, so sex 1 matches "1".
        // userId is removed from every position whatever the sex.
        if(size > 0){
            Iterator<User> iterator = mListChat.iterator();
            while (iterator.hasNext()){
                User u = iterator.next();
                if(sex>=0&&sex<2&&!String.valueOf(sex).equals(u.getSex())){
                    iterator.remove();
                    continue;
                }
                if(u.getUserId().equals(userId)){
                    iterator.remove();
                }
            }
        }
        size = mListChat.size();
        // With nobody left after filtering, the listener gets a null user, so callers must handle
        // null.
        if (size == 0 || (size == 1 && mListChat.get(0).getUserId().equals(userId))) {
            listener.onSuccess(null, 0);
        } else {
            // Example: 15 candidates of which 12 are recent, so one of those 12 is chosen; with
            // only 9 recent, one of all 15 is chosen.
            if (size > 10) {
                //lay ke ke` vua` dang onlien
                long now = System.currentTimeMillis();
                List<User> checkList = new ArrayList<>();
                for (User user : mListChat) {
                    if (checkTime(user.getTimeStamp(), now)) {
                        checkList.add(user);
                    }
                }
                if (checkList.size() >= 10) {
                    // nextDouble() is in [0, 1), so truncating the product gives an index from 0
                    // to size-1: with 4 users, 0.9 gives index 3.
                    int pos = (int) (random.nextDouble() * checkList.size());
                    User user = checkList.get(pos);
                    listener.onSuccess(user, 0);
                } else {
                    int pos = (int) (random.nextDouble() * size);
                    User user = mListChat.get(pos);
                    listener.onSuccess(user, 0);
                }
            } else {
                int pos = (int) (random.nextDouble() * size);
                User user = mListChat.get(pos);
                listener.onSuccess(user, 0);
            }
        }
    }



    /**
     * True when timeStamp parses as milliseconds and lies at most 120*1000 = 120000 ms before now.
     * Empty, null or non-numeric values give false, and a timestamp later than now also gives true
     * because the difference is negative.
     */
    public static boolean checkTime(String timeStamp, long now) {
        if (!TextUtils.isEmpty(timeStamp)) {
            try {
                long time = Long.parseLong(timeStamp);
                if(now - time <= 120*1000){
                    return true;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "checkTime: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Going online refreshes timeStamp as a string of the current milliseconds, the form checkTime
     * parses. Going offline keeps the last timeStamp and only clears the online flag.
     */
    public static void updateUserStatus(String yourId, boolean isOnline){
        if(isOnline) {
            FirebaseDatabase.getInstance().getReference("users").child(yourId+"/timeStamp").setValue(""+System.currentTimeMillis());
        }
        FirebaseDatabase.getInstance().getReference("users").child(yourId+"/online").setValue(isOnline);
    }

    /**
     * The flag lives at conversation/<pair key>/<sendId>, next to the message children under the
     * same pair node.
     */
    public static void pushTyping(boolean isTyping,String sendId,String recieveId){
        Log.e(TAG, "pushTyping: " );
        FirebaseDatabase.getInstance().getReference("conversation")
                .child(AppUtils.getConversation(sendId,recieveId)+"/"+sendId)
                .setValue(isTyping);
    }
    public static ValueEventListener onTypingChange(String sendId,String receiveId, final OnTypingChangeListener listener){
            // This watches the flag written by pushTyping for the same sendId, and stays
            // registered until the caller removes the returned listener from that flag's node.
            return FirebaseDatabase.getInstance().getReference("conversation")
                    .child(AppUtils.getConversation(sendId,receiveId)+"/"+sendId)
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.e(TAG, "OnTypingChange: "+dataSnapshot );
                            // When the node is missing, getValue() returns null and unboxing it
                            // throws the NullPointerException caught below, so the listener is
                            // told false.
                            boolean isTyping = false;
                            try {
                                isTyping = (Boolean)dataSnapshot.getValue();
                            }catch (NullPointerException e ){
                                Log.e(TAG, "OnTypingChange: "+e.getMessage() );
                            }
                            listener.onSuccess(isTyping);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
    }
    /**
     * Reads the whole BlockUsers node once and compares each child's value with _userId. It calls
     * back with "yes" once per matching entry; when nothing matches, the callback is never
     * invoked.
     */
    public static void checkIsUserIdInBlockList( final String _userId, final Idelegate callback){
            FirebaseDatabase.getInstance().getReference("BlockUsers").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot child: dataSnapshot.getChildren()){
                        String userId = (String) child.getValue();
                        if(userId.equals(_userId)){
                            callback.callBack("yes",0);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
    }

    /**
     * Sets the three flags under flag: images off for confessions and comments, on for messages,
     * overwriting whatever values were stored.
     */
    public static void setDefaultImageConfig(){
        FirebaseDatabase.getInstance().getReference("flag")
                .child("useImageConfession")
                .setValue(false);
        FirebaseDatabase.getInstance().getReference("flag")
                .child("useImageComment")
                .setValue(false);
        FirebaseDatabase.getInstance().getReference("flag")
                .child("useImageMessage")
                .setValue(true);
    }
}
