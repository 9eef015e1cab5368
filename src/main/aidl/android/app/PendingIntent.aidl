// Declares the framework's PendingIntent as a parcelable for the aidl compiler (the SDK's
// framework.aidl is not available here); IMediaNotifications returns one.
package android.app;

parcelable PendingIntent;
